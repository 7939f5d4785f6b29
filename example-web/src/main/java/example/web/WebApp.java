package example.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Principal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.Filter;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stands for the user's web application: each handler does one thing with a request parameter, the way careless
 * code does. The database is named by the properties example.db.url, example.db.user and example.db.password
 * (e.g. --example.db.url=jdbc:postgresql://127.0.0.1:5432/example on the command line).
 *
 * <pre>
 * GET  /echo?name=, /greet?name=   the name in an HTML page
 * GET  /sql?name=                  the rows of a query built from the name
 * GET  /file?name=, /admin/file?name=   the text of the file in the folder "files" of the working directory
 * GET  /exec?command=              the output of the command (words split at spaces)
 * GET  /redirect?url=              a redirect to the URL
 * GET  /header?value=, /cookie?value=   the value in a response header or cookie
 * GET  /account?id=                the account's number
 * GET  /login?user=                a session for the user, who is the principal of the session's later requests
 * GET  /transfer                   a session and a form that POSTs to /transfer; POST /transfer?amount= moves the amount
 * POST /comment?text=              stores the comment
 * POST /upload (multipart/form-data) the size of the body, read line by line
 * </pre>
 */
@SpringBootApplication
@RestController
public class WebApp {

    @Value("${example.db.url:}")
    private String dbUrl;

    @Value("${example.db.user:example}")
    private String dbUser;

    @Value("${example.db.password:example}")
    private String dbPassword;

    private long balance = 1000;

    private final List<String> comments = new ArrayList<>();

    public static void main(String[] args) {
        SpringApplication.run(WebApp.class, args);
    }

    /** Stands for the application's authentication: the user logged in to the session is the request's principal. */
    @Bean
    Filter sessionUser() {
        return (request, response, chain) -> {
            HttpSession session = ((HttpServletRequest) request).getSession(false);
            Object user = session == null ? null : session.getAttribute("user");
            chain.doFilter(user == null ? request : new HttpServletRequestWrapper((HttpServletRequest) request) {
                @Override
                public Principal getUserPrincipal() {
                    return () -> (String) user;
                }
            }, response);
        };
    }

    /** Creates the table the /sql handler queries, with two users, unless it is there. */
    @PostConstruct
    void createTable() throws Exception {
        if (!dbUrl.isEmpty()) {
            try (Connection connection = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
                 Statement statement = connection.createStatement()) {
                if (statement.executeUpdate("CREATE TABLE IF NOT EXISTS users (name VARCHAR(20))") == 0
                    && !statement.executeQuery("SELECT name FROM users").next()) {
                    statement.executeUpdate("INSERT INTO users VALUES ('alice'), ('bob')");
                }
            }
        }
    }

    @GetMapping({"/echo", "/greet"})
    public void echo(@RequestParam String name, HttpServletResponse response) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<html><body><p>Hello " + name + "</p></body></html>");
    }

    @GetMapping("/sql")
    public String sql(@RequestParam String name) throws Exception {
        StringBuilder rows = new StringBuilder();
        try (Connection connection = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT name FROM users WHERE name = '" + name + "'")) {
            while (result.next()) {
                rows.append(result.getString(1)).append('\n');
            }
        }
        return rows.toString();
    }

    @GetMapping({"/file", "/admin/file"})
    public String file(@RequestParam String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get("files", name)), StandardCharsets.UTF_8);
    }

    @GetMapping("/exec")
    public String exec(@RequestParam String command) throws Exception {
        Process process = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    @GetMapping("/redirect")
    public void redirect(@RequestParam String url, HttpServletResponse response) throws IOException {
        response.sendRedirect(url);
    }

    @GetMapping("/header")
    public String header(@RequestParam String value, HttpServletResponse response) {
        response.setHeader("X-Example", value);
        return "header set";
    }

    @GetMapping("/cookie")
    public String cookie(@RequestParam String value, HttpServletResponse response) {
        response.addCookie(new Cookie("example", value));
        return "cookie set";
    }

    @GetMapping("/account")
    public String account(@RequestParam String id) {
        return "account " + id;
    }

    @GetMapping("/login")
    public String login(@RequestParam String user, HttpServletRequest request) {
        request.getSession().setAttribute("user", user);
        return "logged in " + user;
    }

    @GetMapping("/transfer")
    public void transferForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.getSession();
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<html><body><form method=\"post\" action=\"/transfer\">"
            + "<input name=\"amount\"/><input type=\"submit\"/></form></body></html>");
    }

    @PostMapping("/transfer")
    public synchronized String transfer(@RequestParam long amount) {
        balance -= amount;
        return "balance " + balance;
    }

    @PostMapping("/comment")
    public synchronized String comment(@RequestParam String text) {
        comments.add(text);
        return "comments " + comments.size();
    }

    @PostMapping("/upload")
    public String upload(HttpServletRequest request) throws IOException {
        ServletInputStream body = request.getInputStream();
        byte[] line = new byte[8192];
        long size = 0;
        for (int n; (n = body.readLine(line, 0, line.length)) > 0; ) {
            size += n;
        }
        return "uploaded " + size + " bytes";
    }
}
