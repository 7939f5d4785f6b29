package oceanic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * PostgreSQL and MariaDB from Debian's packages for the runs under the agent: installed with apt-get when missing,
 * started once per test JVM in a temporary folder on a free loopback port, each with a database {@code example} owned
 * by the user {@code example} (password {@code example}), and stopped when the JVM exits.
 */
final class TestDatabases {
    static final String USER = "example";
    static final String PASSWORD = "example";

    private static String postgresUrl;
    private static String mariadbUrl;

    private TestDatabases() {
    }

    static synchronized String postgresUrl() throws Exception {
        if (postgresUrl == null) {
            if (!new File("/usr/lib/postgresql").isDirectory()) {
                run("apt-get", "install", "-y", "-q", "postgresql");
            }
            String bin = new File("/usr/lib/postgresql").listFiles()[0] + "/bin/";
            Path data = Files.createTempDirectory("postgres");
            run("chown", "postgres", data.toString());
            int port = freePort();
            run("runuser", "-u", "postgres", "--", bin + "initdb", "-A", "trust", "-U", "postgres", "-D", data + "/db");
            run("runuser", "-u", "postgres", "--", bin + "pg_ctl", "-w", "-D", data + "/db", "-l", data + "/log", "-o",
                "-p " + port + " -k " + data + " -c listen_addresses=127.0.0.1", "start");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> quietly("runuser", "-u", "postgres", "--",
                bin + "pg_ctl", "-D", data + "/db", "-m", "immediate", "stop")));
            run("psql", "-h", data.toString(), "-p", "" + port, "-U", "postgres", "-c",
                "create user " + USER + " password '" + PASSWORD + "'", "-c", "create database example owner " + USER);
            postgresUrl = "jdbc:postgresql://127.0.0.1:" + port + "/example";
        }
        return postgresUrl;
    }

    static synchronized String mariadbUrl() throws Exception {
        if (mariadbUrl == null) {
            if (!new File("/usr/sbin/mariadbd").exists()) {
                run("apt-get", "install", "-y", "-q", "mariadb-server");
            }
            Path data = Files.createTempDirectory("mariadb");
            int port = freePort();
            run("mariadb-install-db", "--no-defaults", "--user=root", "--datadir=" + data + "/db");
            Process server = new ProcessBuilder("/usr/sbin/mariadbd", "--no-defaults", "--user=root",
                "--datadir=" + data + "/db", "--socket=" + data + "/socket", "--port=" + port,
                "--bind-address=127.0.0.1", "--pid-file=" + data + "/pid")
                .redirectErrorStream(true).redirectOutput(data.resolve("log").toFile()).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            for (int i = 0; i < 100 && !Files.exists(data.resolve("socket")); i++) {
                Thread.sleep(100);
            }
            run("mariadb", "--socket=" + data + "/socket", "-u", "root", "-e", "create database example; create user "
                + USER + "@localhost identified by '" + PASSWORD + "'; grant all on example.* to " + USER + "@localhost");
            mariadbUrl = "jdbc:mariadb://127.0.0.1:" + port + "/example";
        }
        return mariadbUrl;
    }

    /** The class path of both JDBC drivers, for the example's {@code -cp}. */
    static String driverJars() throws Exception {
        List<String> jars = new ArrayList<>();
        for (String driver : List.of("org.postgresql.Driver", "org.mariadb.jdbc.Driver")) {
            jars.add(new File(Class.forName(driver).getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        }
        return String.join(File.pathSeparator, jars);
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void run(String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("DEBIAN_FRONTEND", "noninteractive");
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(5, TimeUnit.MINUTES);
        assertEquals(0, process.exitValue(), String.join(" ", command) + ": " + output);
    }

    private static void quietly(String... command) {
        try {
            new ProcessBuilder(command).start().waitFor(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            // the JVM is exiting
        }
    }
}
