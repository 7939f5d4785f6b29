package oceanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ControllerStub;
import stubs.ElasticsearchStub;

/**
 * Runs the example application (../example/target/example.jar) under -javaagent:oceanic.jar of the built home, with
 * the controller absent (one run with the controller stand-in), and reads its output and the security events log.
 */
class ExampleUnderAgentIT {

    @Test
    void enforcesAOneRulePolicy(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("secret.txt"), "secret".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("open.txt"), "open".getBytes(StandardCharsets.UTF_8));
        List<String> options = policy(dir, "events", "  filesystem(\"no secrets\"):", "    read(\"" + dir.resolve("secret*") + "\")",
            "    protect(message: \"secret read\", severity: 7)", "  endfilesystem");

        assertTrue(runExample(options, "read", dir.resolve("open.txt").toString()).endsWith("read: open\n"));
        assertTrue(runExample(options, "read", dir.resolve("secret.txt").toString())
            .endsWith("failed: java.nio.file.NoSuchFileException: " + dir.resolve("secret.txt") + "\n"));

        String events = new String(Files.readAllBytes(dir.resolve("events.log")), StandardCharsets.UTF_8);
        assertTrue(events.contains("|no secrets|Link Rule|"), events);
        assertTrue(events.contains("msg=New ARMR policy has been applied"), events);
        assertTrue(events.contains("|no secrets|Execute Rule|High|") && events.contains("act=protect"), events);
    }

    @Test
    void reportsAMissingPolicyAndAnUnsupportedOptionValueAndRunsTheApplication(@TempDir Path dir) throws Exception {
        String output = runExample(List.of("-Doceanic.rules.local=" + dir.resolve("missing.armr"),
            "-Doceanic.log.host=udp:127.0.0.1:514"), "hello");

        assertTrue(output.contains("rules file \"" + dir.resolve("missing.armr")
            + "\" defined in \"oceanic.rules.local\" does not exist or is inaccessible. No security rules were loaded."), output);
        assertTrue(output.contains("udp:127.0.0.1:514 is not a valid value for oceanic.log.host. Reason: prefix must match 'tcp'"), output);
        assertTrue(output.endsWith("hello\n"), output);
    }

    @Test
    void blocksAndReportsAStoredSqlInjectionOnPostgresqlAndMariadb(@TempDir Path dir) throws Exception {
        String rule = "  sql(\"stored injection\"):\n    vendor(any)\n    injection(successful-attempt)\n    input(database)\n"
            + "    %s(message: \"stored sql injection\", severity: 9)\n  endsql";
        List<String> protect = databaseInput(policy(dir, "protect", String.format(rule, "protect")));
        List<String> detect = databaseInput(policy(dir, "detect", String.format(rule, "detect")));
        String first = "select v from notes where id = ";
        for (String url : List.of(TestDatabases.postgresUrl(), TestDatabases.mariadbUrl())) {
            try (Connection connection = DriverManager.getConnection(url, TestDatabases.USER, TestDatabases.PASSWORD);
                    Statement statement = connection.createStatement()) {
                statement.execute("create table people (name varchar(20))");
                statement.execute("insert into people values ('alice'), ('bob')");
                statement.execute("create table notes (id int, v varchar(20))");
                statement.execute("insert into notes values (1, 'alice'), (2, ''' OR ''1''=''1')");
            }
            String second = "select name from people where name = '";
            String end = "' order by name";

            assertTrue(runSql(protect, "stored", url, first + 2, second, end).endsWith(
                "failed: java.sql.SQLException: Attempted to execute a query with one or more bad parameters.\n"));
            assertTrue(runSql(detect, "stored", url, first + 2, second, end).endsWith("rows: alice bob\n"));
            assertTrue(runSql(protect, "stored", url, first + 1, second, end).endsWith("rows: alice\n"));
            assertTrue(runSql(protect, "bound", url, first + 2, "select name from people where name = ?").endsWith("rows:\n"));
        }
        List<String> blocked = executeEvents(dir.resolve("protect.log"));
        List<String> reported = executeEvents(dir.resolve("detect.log"));
        assertEquals(2, blocked.size(), blocked.toString());
        assertTrue(blocked.get(0).contains("act=protect") && blocked.get(0).contains("databaseVendor=postgres"), blocked.get(0));
        assertTrue(blocked.get(1).contains("databaseVendor=mariadb") && blocked.get(1).contains("taintSource=DATABASE"), blocked.get(1));
        assertEquals(2, reported.size(), reported.toString());
        assertTrue(reported.get(0).contains("act=detect") && reported.get(1).contains("act=detect"), reported.toString());
    }

    @Test
    void refusesAWriteToADeniedFolder(@TempDir Path dir) throws Exception {
        Path note = Files.createDirectory(dir.resolve("locked")).resolve("note.txt");
        List<String> options = policy(dir, "filesystem", "  filesystem(\"locked folder\"):", "    write(\"" + dir.resolve("locked/*")
            + "\")", "    protect(message: \"locked write\", severity: 7)", "  endfilesystem");

        assertTrue(runExample(options, "write", note.toString(), "text").endsWith("failed: java.nio.file.NoSuchFileException: " + note + "\n"));
        assertFalse(Files.exists(note));
        List<String> events = executeEvents(dir.resolve("filesystem.log"));
        assertEquals(1, events.size(), events.toString());
        assertTrue(events.get(0).contains("path=" + note) && events.get(0).contains("act=protect"), events.get(0));
    }

    @Test
    void startsOnlyTheAllowedCommand(@TempDir Path dir) throws Exception {
        List<String> options = policy(dir, "process", "  process(\"no touch\"):", "    execute(\"/usr/bin/touch\")",
            "    protect(message: \"touch\", severity: 7)", "  endprocess");

        String denied = runExample(options, "exec", "touch", dir.resolve("made").toString());
        assertTrue(denied.contains("failed: java.io.IOException: Cannot run program \"touch\""), denied);
        assertFalse(Files.exists(dir.resolve("made")));
        assertTrue(runExample(options, "exec", "echo", "allowed").endsWith("exit 0: allowed\n"));
        List<String> events = executeEvents(dir.resolve("process.log"));
        assertEquals(1, events.size(), events.toString());
        assertTrue(events.get(0).contains("path=/usr/bin/touch") && events.get(0).contains("act=protect"), events.get(0));
    }

    @Test
    void refusesADeniedConnectionAndLookup(@TempDir Path dir) throws Exception {
        String hostName = InetAddress.getLocalHost().getHostName();
        try (ServerSocket denied = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
                ServerSocket allowed = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            List<String> options = policy(dir, "network", "  socket(\"no port\"):",
                "    connect(client: \"127.0.0.1:" + denied.getLocalPort() + "\")", "    protect(message: \"port\", severity: 7)",
                "  endsocket", "  dns(\"no host name\"):", "    lookup(\"" + hostName + "\")",
                "    protect(message: \"lookup\", severity: 7)", "  enddns");

            assertTrue(runExample(options, "connect", "127.0.0.1", "" + denied.getLocalPort())
                .endsWith("failed: java.net.ConnectException: Connection refused\n"));
            assertTrue(runExample(options, "connect", "127.0.0.1", "" + allowed.getLocalPort())
                .endsWith("connected: /127.0.0.1:" + allowed.getLocalPort() + "\n"));
            assertTrue(runExample(options, "resolve", hostName).contains("failed: java.net.UnknownHostException: " + hostName));
            assertTrue(runExample(options, "resolve", "localhost").endsWith("resolved: 127.0.0.1\n"));
        }
        List<String> events = executeEvents(dir.resolve("network.log"));
        assertEquals(2, events.size(), events.toString());
        assertTrue(events.get(0).contains("|no port|") && events.get(1).contains("hostname=" + hostName), events.toString());
    }

    @Test
    void refusesADeserializationAttackAndAnExternalEntity(@TempDir Path dir) throws Exception {
        Set<Object> nested = new HashSet<>();
        Set<Object> left = nested;
        Set<Object> right = new HashSet<>();
        for (int depth = 0; depth < 20; depth++) { // rebuilding it takes about 2^20 hashCode calls
            Set<Object> nextLeft = new HashSet<>(Set.of("x"));
            Set<Object> nextRight = new HashSet<>();
            left.addAll(List.of(nextLeft, nextRight));
            right.addAll(List.of(nextLeft, nextRight));
            left = nextLeft;
            right = nextRight;
        }
        for (Object object : List.of(nested, new ArrayList<>(List.of("a", "b")))) {
            try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(dir.resolve(object.getClass().getSimpleName())))) {
                out.writeObject(object);
            }
        }
        Files.write(dir.resolve("xxe.xml"), ("<!DOCTYPE r [<!ENTITY e SYSTEM \"file://" + dir.resolve("plain.xml")
            + "\">]><r>&e;</r>").getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("plain.xml"), "<r>plain</r>".getBytes(StandardCharsets.UTF_8));
        List<String> options = policy(dir, "marshal", "  marshal(\"no dos\"):", "    deserialize(java, dos)",
            "    protect(message: \"dos\", severity: 7)", "  endmarshal", "  marshal(\"no rce\"):", "    deserialize(java, rce)",
            "    protect(message: \"rce\", severity: 9)", "  endmarshal", "  marshal(\"no xxe\"):", "    xxe()",
            "    protect(message: \"xxe\", severity: 7)", "  endmarshal");

        assertTrue(runExample(options, "deserialize", dir.resolve("HashSet").toString()).endsWith("failed: java.io.IOException\n"));
        assertTrue(runExample(options, "deserialize", dir.resolve("ArrayList").toString()).endsWith("deserialized: [a, b]\n"));
        assertTrue(runExample(options, "xml", dir.resolve("xxe.xml").toString()).endsWith(
            "failed: java.io.IOException: An XML payload has been detected that requires attention\n"));
        assertTrue(runExample(options, "xml", dir.resolve("plain.xml").toString()).endsWith("xml: plain\n"));
        List<String> events = executeEvents(dir.resolve("marshal.log"));
        assertEquals(2, events.size(), events.toString());
        assertTrue(events.get(0).contains("methodName=java.util.AbstractSet.hashCode()"), events.get(0));
        assertTrue(events.get(1).contains("reason=The XML is using an external source: file://"), events.get(1));
    }

    @Test
    void sendsAReportedEventToTheController(@TempDir Path dir) throws Exception {
        policy(dir, "served", "  process(\"sleep reported\"):", "    execute(\"/usr/bin/sleep\")",
            "    detect(message: \"sleep\", severity: 7)", "  endprocess");
        ControllerStub controller = new ControllerStub(0, dir.resolve("served.armr").toFile(), null, 15);
        ElasticsearchStub elasticsearch = new ElasticsearchStub(0);
        try {
            Path properties = Files.write(dir.resolve("agent.properties"), String.join("\n", "oceanic.ControllerHost=127.0.0.1",
                "oceanic.ControllerPort=" + controller.port(), "oceanic.ControllerSecure=false", "oceanic.ElasticsearchHost=127.0.0.1",
                "oceanic.ElasticsearchPort=" + elasticsearch.port(), "oceanic.ElasticsearchSecure=false").getBytes(StandardCharsets.UTF_8));
            String output = runExample(List.of("-Doceanic.ControllerPresent=true", "-Doceanic.OceanicProperties=" + properties),
                "exec", "sleep", "8"); // the agent sends its events every 5 seconds

            assertTrue(output.endsWith("exit 0: \n"), output);
            List<String> documents = elasticsearch.documents("");
            assertTrue(documents.stream().anyMatch(document -> document.contains("sleep reported")
                && document.contains("Execute Rule")), documents.toString());
        } finally {
            controller.stop();
            elasticsearch.stop();
            Files.deleteIfExists(Path.of(System.getProperty("agent.home"), "rules.armr")); // the served rules, as the agent wrote them
        }
    }

    /** Writes a policy of one app with the rules; returns the options that run the example under it, logging to NAME.log. */
    private static List<String> policy(Path dir, String name, String... rules) throws Exception {
        Path policy = Files.write(dir.resolve(name + ".armr"), String.join("\n", "app(\"example\"):",
            "  requires(version: ARMR/2.12)", String.join("\n", rules), "endapp", "").getBytes(StandardCharsets.UTF_8));
        return List.of("-Doceanic.rules.local=" + policy, "-Doceanic.log.file=" + dir.resolve(name + ".log"));
    }

    /** Taint tracking marks what is read from a database only with the internal sources on. */
    private static List<String> databaseInput(List<String> options) {
        List<String> all = new ArrayList<>(options);
        all.add("-Doceanic.debug.UseInternalSources=true");
        return all;
    }

    private static String runSql(List<String> options, String operation, String url, String... queries) throws Exception {
        List<String> arguments = new ArrayList<>(List.of(operation, url, TestDatabases.USER, TestDatabases.PASSWORD));
        arguments.addAll(List.of(queries));
        return runExample(options, arguments.toArray(new String[0]));
    }

    /** The Execute Rule events of the security events log. */
    private static List<String> executeEvents(Path log) throws Exception {
        List<String> events = new ArrayList<>();
        for (String line : Files.readAllLines(log)) {
            if (line.contains("|Execute Rule|")) {
                events.add(line);
            }
        }
        return events;
    }

    /** Runs one operation of the example under the agent; returns its output (the agent's console included). */
    private static String runExample(List<String> options, String... operation) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-javaagent:" + new File(System.getProperty("agent.home"), "oceanic.jar"), "-Doceanic.ControllerPresent=false"));
        command.addAll(options);
        command.addAll(List.of("-cp", new File("../example/target/example.jar").getAbsolutePath() + File.pathSeparator
            + TestDatabases.driverJars(), "example.App"));
        command.addAll(List.of(operation));

        Process java = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(java.waitFor(120, TimeUnit.SECONDS));
        return output;
    }

    @Test
    void patchRuleChangesTheResultOfAMethod(@TempDir Path dir) throws Exception {
        List<String> options = new ArrayList<>(policy(dir, "events", "  patch(\"greet otherwise\"):",
            "    function(\"example/App.greeting()Ljava/lang/String;\")", "    exit()", "    code(language: java):",
            "      public void patch(JavaFrame frame) {", "        ArmrEvent.load(\"Execute Rule\").commit();",
            "        frame.returnString(\"patched\");", "      }", "    endcode", "  endpatch"));
        options.add("-Doceanic.UseSystemCompiler=true");

        String output = runExample(options, "hello");

        assertTrue(output.endsWith("\npatched\n"), output);
        String events = Files.readString(dir.resolve("events.log"));
        assertTrue(events.contains("|greet otherwise|Link Rule|Low|") && events.contains("|greet otherwise|Execute Rule|"), events);
    }

    @Test
    void libraryRuleRefusesANamedNativeLibrary(@TempDir Path dir) throws Exception {
        Path library = Path.of(System.getProperty("java.home"), "lib", System.mapLibraryName("prefs"));
        Path evil = Files.copy(library, dir.resolve("libevil.so"));
        Path good = Files.copy(library, dir.resolve("libgood.so"));
        List<String> options = policy(dir, "events", "  library(\"no evil\"):", "    load(\"libevil.so\")",
            "    protect(message: \"evil library\", severity: 8)", "  endlibrary");

        assertTrue(runExample(options, "loadlib", evil.toString())
            .endsWith("failed: java.lang.UnsatisfiedLinkError: Can't load library: " + evil + "\n"));
        assertTrue(runExample(options, "loadlib", good.toString()).endsWith("loaded: " + good + "\n"));

        String events = Files.readString(dir.resolve("events.log"));
        assertTrue(events.split("\\|no evil\\|Execute Rule\\|", -1).length == 2 && events.contains("path=" + evil + " "), events);
        assertTrue(!events.contains("path=" + good), events);
    }
}
