package example;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands for the user's application: does the one operation its command line names, on the
 * input given there, and prints what happened.
 *
 * <pre>
 * hello                            prints greeting()
 * read FILE                        prints the file
 * write FILE TEXT                  writes the text to the file
 * exec COMMAND [ARG...]            runs the command and prints its output
 * connect HOST PORT                opens a socket
 * resolve NAME                     resolves a host name
 * deserialize FILE                 reads one serialized object from the file
 * xml FILE                         parses the XML file and prints its root element's text
 * sql URL USER PASSWORD QUERY      runs the query and prints the rows
 * stored URL USER PASSWORD QUERY PREFIX SUFFIX
 *                                  runs PREFIX + the first value QUERY returns + SUFFIX and prints the rows
 * bound URL USER PASSWORD QUERY SQL
 *                                  runs SQL as a prepared statement with the first value QUERY returns bound
 * loadlib FILE                     loads the native library file (System.load)
 * </pre>
 */
public final class App {
    private App() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: hello | read | write | exec | connect | resolve | deserialize | xml | sql | stored | bound | loadlib");
            System.exit(2);
        }
        try {
            System.out.println(run(args[0], Arrays.copyOfRange(args, 1, args.length)));
        } catch (Exception | Error e) {
            System.out.println("failed: " + e);
            System.exit(1);
        }
    }

    static String greeting() {
        return "hello";
    }

    private static String run(String operation, String[] args) throws Exception {
        switch (operation) {
            case "hello":
                return greeting();
            case "read":
                return "read: " + new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
            case "write":
                Files.write(Paths.get(args[0]), args[1].getBytes(StandardCharsets.UTF_8));
                return "wrote: " + args[0];
            case "exec":
                Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
                String output = readAll(process.getInputStream());
                return "exit " + process.waitFor() + ": " + output.trim();
            case "connect":
                try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
                    return "connected: " + socket.getRemoteSocketAddress();
                }
            case "resolve":
                return "resolved: " + InetAddress.getByName(args[0]).getHostAddress();
            case "deserialize":
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(args[0]))) {
                    return "deserialized: " + in.readObject();
                }
            case "xml":
                return "xml: " + DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new FileInputStream(args[0])).getDocumentElement().getTextContent();
            case "sql":
                return query(args[0], args[1], args[2], args[3]);
            case "stored":
            case "bound":
                try (Connection connection = DriverManager.getConnection(args[0], args[1], args[2])) {
                    String value = firstValue(connection, args[3]);
                    if (operation.equals("stored")) {
                        return rows(connection.createStatement().executeQuery(args[4] + value + args[5]));
                    }
                    PreparedStatement statement = connection.prepareStatement(args[4]);
                    statement.setString(1, value);
                    return rows(statement.executeQuery());
                }
            case "loadlib":
                System.load(args[0]);
                return "loaded: " + args[0];
            default:
                throw new IllegalArgumentException("unknown operation " + operation);
        }
    }

    private static String query(String url, String user, String password, String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, user, password);
                Statement statement = connection.createStatement()) {
            return rows(statement.executeQuery(sql));
        }
    }

    /** The first column of the first row the query returns. */
    private static String firstValue(Connection connection, String sql) throws Exception {
        try (ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
            resultSet.next();
            return resultSet.getString(1);
        }
    }

    private static String rows(ResultSet resultSet) throws Exception {
        StringBuilder rows = new StringBuilder("rows:");
        int columns = resultSet.getMetaData().getColumnCount();
        while (resultSet.next()) {
            rows.append(' ');
            for (int column = 1; column <= columns; column++) {
                rows.append(column > 1 ? "," : "").append(resultSet.getString(column));
            }
        }
        resultSet.close();
        return rows.toString();
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        return buffer.toString(StandardCharsets.UTF_8.name());
    }
}
