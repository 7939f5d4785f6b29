package oceanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the example web application (../example-web/target/example-web.jar: Spring Boot, embedded Tomcat, jakarta
 * servlets) under -javaagent:oceanic.jar of the built home, once, with one policy whose rules are scoped by the
 * request paths of its handlers; each test sends the requests of one protection and reads the responses and the
 * security events log.
 */
class WebExampleUnderAgentIT {

    @TempDir
    static Path dir;

    private static Process server;

    private static String base;

    @BeforeAll
    static void startServer() throws Exception {
        Files.createDirectories(dir.resolve("files"));
        Files.write(dir.resolve("files/a.txt"), "hello".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(dir.resolve("apip"));
        Path policy = dir.resolve("rules.armr");
        Files.write(policy, String.join("\n", "app(\"web\"):", "  requires(version: ARMR/2.12)",
            rule("http", "xss protect", "request(paths: [\"/echo\"])", "xss(policy: strict)", "input(http)", "protect(message: \"xss\")"),
            rule("http", "xss detect", "request(paths: [\"/greet\"])", "xss(policy: strict)", "input(http)", "detect(message: \"xss\")"),
            rule("sql", "sqli", "vendor(postgres)", "injection(successful-attempt)", "input(http)", "protect(message: \"sqli\")"),
            rule("filesystem", "traversal", "traversal(absolute, relative)", "input(http)", "protect(message: \"traversal\")"),
            rule("process", "command injection", "execute(\"*sh\")", "input(http)", "protect(message: \"command\")"),
            rule("http", "csrf", "request(paths: [\"/transfer\"])", "csrf(synchronized-tokens)", "protect(message: \"csrf\")"),
            rule("http", "same origin", "request(paths: [\"/comment\"])", "csrf(same-origin)", "protect(message: \"origin\")"),
            rule("http", "open redirect", "open-redirect()", "input(http)", "protect(message: \"redirect\")"),
            rule("http", "partner redirect", "open-redirect(hosts: [\"good.example\"])", "input(http)", "allow(log: false)"),
            rule("http", "header injection", "request(paths: [\"/header\"])", "response-header-injection(headers)", "protect(message: \"crlf\")"),
            rule("http", "cookie injection", "request(paths: [\"/cookie\"])", "response-header-injection(cookies)", "protect(message: \"crlf\")"),
            rule("http", "account id", "request(paths: [\"/account\"])",
                "input-validation(parameters, targets: [\"id\"], matchers: [integer])", "protect(message: \"id\")"),
            rule("http", "frame options", "request(paths: [\"/account\"])", "set-headers()",
                "protect(http-response: set-header, X-Frame-Options: \"DENY\")"),
            rule("http", "session fixation", "session-fixation()", "protect(message: \"fixation\")"),
            rule("sanitization", "markup", "request(paths: [\"/comment\", \"/upload\"])", "protect(message: \"markup\")"),
            rule("filesystem", "admin reads", "read(\"" + dir.resolve("files") + "/*\")", "api(\"/admin/file\")",
                "protect(message: \"admin read\")"),
            "endapp", "").getBytes(StandardCharsets.UTF_8));
        int port = TestDatabases.freePort();
        base = "http://localhost:" + port;
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-javaagent:" + new File(System.getProperty("agent.home"), "oceanic.jar"), "-Doceanic.ControllerPresent=false",
            "-Doceanic.rules.local=" + policy, "-Doceanic.log.file=" + dir.resolve("events.log"), "-Doceanic.servlet=jakarta",
            "-Doceanic.apip.folder=" + dir.resolve("apip"), "-Doceanic.apip.discovery.delay=1000",
            "-jar", new File("../example-web/target/example-web.jar").getAbsolutePath(), "--server.port=" + port,
            "--server.address=127.0.0.1", "--example.db.url=" + TestDatabases.postgresUrl(),
            "--example.db.user=" + TestDatabases.USER, "--example.db.password=" + TestDatabases.PASSWORD)
            .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
        for (int i = 0; i < 240 && server.isAlive(); i++) {
            try {
                get("/echo?name=up");
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(500);
            }
        }
        throw new AssertionError("the example did not listen: " + Files.readString(dir.resolve("server.log")));
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @Test
    void xssIsBlockedOrReportedAndPlainTextPasses() throws Exception {
        assertEquals("<html><body><p>Hello bob</p></body></html>", get("/echo?name=bob").body());
        assertFalse(get("/echo?name=" + encode("<script>alert(1)</script>")).body().contains("<script>"));
        assertTrue(get("/greet?name=" + encode("<script>alert(2)</script>")).body().contains("<script>alert(2)</script>"));
        assertTrue(events().contains("|xss protect|Execute Rule|"), events());
        assertEquals(2, events().split("\\|xss detect\\|Execute Rule\\|", -1).length, events());
    }

    @Test
    void sqlInjectionFromARequestIsBlocked() throws Exception {
        assertEquals("alice\n", get("/sql?name=alice").body());
        assertEquals(500, get("/sql?name=" + encode("x' OR '1'='1")).statusCode());
        assertTrue(events().contains("|sqli|Execute Rule|"), events());
    }

    @Test
    void pathTraversalFromARequestIsBlocked() throws Exception {
        assertEquals("hello", get("/file?name=a.txt").body());
        assertEquals(500, get("/file?name=../../../../etc/passwd").statusCode());
        assertTrue(events().contains("|traversal|Execute Rule|"), events());
    }

    @Test
    void aCommandNamedByARequestIsBlocked() throws Exception {
        assertEquals("hi\n", get("/exec?command=" + encode("echo hi")).body());
        assertEquals(500, get("/exec?command=" + encode("sh -c id")).statusCode());
        assertTrue(events().contains("|command injection|Execute Rule|") && events().contains("commandLine=sh -c id"), events());
    }

    @Test
    void aPostNeedsTheSynchronizerTokenTheAgentPutInTheForm() throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        Matcher token = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]+)\"").matcher(send(browser, request("/transfer")).body());
        assertTrue(token.find());
        String field = token.group(1) + "=" + token.group(2);
        assertFalse(token.find(), "one token in the form");

        assertEquals(403, send(browser, post("/transfer", "amount=5")).statusCode());
        HttpResponse<String> transfer = send(browser, post("/transfer", "amount=5&" + field));
        assertEquals(200, transfer.statusCode());
        assertTrue(transfer.body().startsWith("balance "), transfer.body());
        assertTrue(events().contains("|csrf|Execute Rule|"), events());
    }

    @Test
    void aPostFromAnotherOriginIsRefused() throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        send(browser, request("/transfer"));

        assertEquals(400, send(browser, post("/comment", "text=hi").header("Origin", "http://evil.example")).statusCode());
        assertEquals(200, send(browser, post("/comment", "text=hi").header("Origin", base)).statusCode());
        assertTrue(events().contains("|same origin|Execute Rule|"), events());
    }

    @Test
    void aRedirectToAnotherHostIsBlockedUnlessAllowed() throws Exception {
        assertEquals(403, get("/redirect?url=http://evil.example/").statusCode());
        assertEquals(Optional.of("http://good.example/"), get("/redirect?url=http://good.example/").headers().firstValue("Location"));
        assertEquals(302, get("/redirect?url=/echo").statusCode());
        assertTrue(events().contains("|open redirect|Execute Rule|"), events());
    }

    @Test
    void aLineBreakFromARequestIsKeptOutOfHeadersAndCookies() throws Exception {
        assertEquals(Optional.of("abc"), get("/header?value=abc").headers().firstValue("X-Example"));
        assertEquals(Optional.empty(), get("/header?value=" + encode("abc\r\nSet-Cookie: x=1")).headers().firstValue("X-Example"));
        assertEquals(Optional.of("example=abc"), get("/cookie?value=abc").headers().firstValue("Set-Cookie"));
        HttpResponse<String> cookie = get("/cookie?value=" + encode("abc\r\nX: 1"));
        assertEquals(200, cookie.statusCode());
        assertEquals(Optional.empty(), cookie.headers().firstValue("Set-Cookie"));
        assertTrue(events().contains("|header injection|Execute Rule|") && events().contains("|cookie injection|Execute Rule|"), events());
    }

    @Test
    void aParameterIsValidated() throws Exception {
        assertEquals("account 12", get("/account?id=12").body());
        assertEquals(400, get("/account?id=12abc").statusCode());
        assertTrue(events().contains("|account id|Execute Rule|") && events().contains("value=12abc"), events());
    }

    @Test
    void headersAreSetOnResponses() throws Exception {
        assertEquals(Optional.of("DENY"), get("/account?id=1").headers().firstValue("X-Frame-Options"));
        assertEquals(Optional.empty(), get("/echo?name=x").headers().firstValue("X-Frame-Options"));
    }

    @Test
    void theSessionOfAnAuthenticatedUserGetsANewId() throws Exception {
        CookieManager cookies = new CookieManager();
        HttpClient browser = HttpClient.newBuilder().cookieHandler(cookies).build();
        send(browser, request("/login?user=bob"));
        String loggedIn = cookies.getCookieStore().getCookies().get(0).getValue();

        assertTrue(send(browser, request("/account?id=1")).headers().firstValue("Set-Cookie").isPresent());
        String authenticated = cookies.getCookieStore().getCookies().get(0).getValue();
        assertNotEquals(loggedIn, authenticated);
        assertFalse(send(browser, request("/account?id=2")).headers().firstValue("Set-Cookie").isPresent());
    }

    @Test
    void markupInARequestValueIsRefused() throws Exception {
        assertEquals(200, send(HttpClient.newHttpClient(), post("/comment", "text=nice")).statusCode());
        assertEquals(400, send(HttpClient.newHttpClient(), post("/comment", "text=" + encode("<script>x</script>"))).statusCode());
        assertTrue(events().contains("|markup|Execute Rule|") && events().contains("payload=<script>x</script>"), events());
    }

    @Test
    void anUploadedFileWithMarkupIsRefused() throws Exception {
        assertTrue(upload("just text").body().startsWith("uploaded "));
        assertEquals(500, upload("<script>alert(3)</script>").statusCode());
        assertTrue(events().contains("payload=<script>alert(3)</script>"), events());
    }

    @Test
    void theDiscoveredRoutesAreWrittenWithTheirMethodsAndParameters() throws Exception {
        Path log = dir.resolve("apip/apip.oceanic.log");
        for (int i = 0; i < 60 && !Files.exists(log); i++) {
            Thread.sleep(500);
        }
        String routes = Files.readString(log);
        assertTrue(routes.contains("\"path\":\"/sql\",\"method\":\"GET\""), routes);
        assertTrue(routes.contains("\"path\":\"/transfer\",\"method\":\"POST\""), routes);
        assertTrue(routes.contains("\"location\":\"requestParameter\",\"name\":\"amount\""), routes);
    }

    @Test
    void anApiFilterLimitsARuleToItsRoute() throws Exception {
        assertEquals("hello", get("/file?name=a.txt").body());
        assertEquals(500, get("/admin/file?name=a.txt").statusCode());
        assertTrue(events().contains("|admin reads|Execute Rule|") && events().contains("httpRequestUri=/admin/file"), events());
    }

    private static String rule(String type, String name, String... declarations) {
        return "  " + type + "(\"" + name + "\"):\n    " + String.join("\n    ", declarations) + "\n  end" + type;
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return send(HttpClient.newHttpClient(), request(path));
    }

    private static HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(base + path));
    }

    private static HttpRequest.Builder post(String path, String form) {
        return request(path).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(BodyPublishers.ofString(form));
    }

    private static HttpResponse<String> upload(String content) throws Exception {
        String body = String.join("\r\n", "--b0undary", "Content-Disposition: form-data; name=\"none\"; filename=\"\"", "", "",
            "--b0undary", "Content-Disposition: form-data; name=\"file\"; filename=\"a.html\"",
            "Content-Type: text/html", "", content, "--b0undary--", "");
        return send(HttpClient.newHttpClient(), request("/upload")
            .header("Content-Type", "multipart/form-data; boundary=b0undary").POST(BodyPublishers.ofString(body)));
    }

    private static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), BodyHandlers.ofString());
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String events() throws Exception {
        return Files.readString(dir.resolve("events.log"));
    }
}
