package oceanic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the example application (../example/target/example.jar) under -javaagent:oceanic.jar of the built home, with
 * the controller absent, and reads its output and the security events log.
 */
class ExampleUnderAgentIT {

    @Test
    void enforcesAOneRulePolicy(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("secret.txt"), "secret".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("open.txt"), "open".getBytes(StandardCharsets.UTF_8));
        Path policy = dir.resolve("rules.armr");
        Files.write(policy, String.join("\n", "app(\"example\"):", "  requires(version: ARMR/2.12)",
            "  filesystem(\"no secrets\"):", "    read(\"" + dir.resolve("secret*") + "\")",
            "    protect(message: \"secret read\", severity: 7)", "  endfilesystem", "endapp", "")
            .getBytes(StandardCharsets.UTF_8));
        List<String> options = List.of("-Doceanic.rules.local=" + policy, "-Doceanic.log.file=" + dir.resolve("events.log"));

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

    /** Runs one operation of the example under the agent; returns its output (the agent's console included). */
    private static String runExample(List<String> options, String... operation) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-javaagent:" + new File(System.getProperty("agent.home"), "oceanic.jar"), "-Doceanic.ControllerPresent=false"));
        command.addAll(options);
        command.addAll(List.of("-jar", new File("../example/target/example.jar").getAbsolutePath()));
        command.addAll(List.of(operation));

        Process java = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(java.waitFor(120, TimeUnit.SECONDS));
        return output;
    }

    @Test
    void patchRuleChangesTheResultOfAMethod(@TempDir Path dir) throws Exception {
        Path policy = Files.writeString(dir.resolve("rules.armr"), String.join("\n", "app(\"example\"):",
            "  requires(version: ARMR/2.12)", "  patch(\"greet otherwise\"):",
            "    function(\"example/App.greeting()Ljava/lang/String;\")", "    exit()", "    code(language: java):",
            "      public void patch(JavaFrame frame) {", "        ArmrEvent.load(\"Execute Rule\").commit();",
            "        frame.returnString(\"patched\");", "      }", "    endcode", "  endpatch", "endapp", ""));

        String output = runExample(List.of("-Doceanic.rules.local=" + policy, "-Doceanic.log.file=" + dir.resolve("events.log")), "hello");

        assertTrue(output.endsWith("\npatched\n"), output);
        String events = Files.readString(dir.resolve("events.log"));
        assertTrue(events.contains("|greet otherwise|Link Rule|Low|") && events.contains("|greet otherwise|Execute Rule|"), events);
    }

    @Test
    void libraryRuleRefusesANamedNativeLibrary(@TempDir Path dir) throws Exception {
        Path library = Path.of(System.getProperty("java.home"), "lib", System.mapLibraryName("prefs"));
        Path evil = Files.copy(library, dir.resolve("libevil.so"));
        Path good = Files.copy(library, dir.resolve("libgood.so"));
        Path policy = Files.writeString(dir.resolve("rules.armr"), String.join("\n", "app(\"example\"):",
            "  requires(version: ARMR/2.12)", "  library(\"no evil\"):", "    load(\"libevil.so\")",
            "    protect(message: \"evil library\", severity: 8)", "  endlibrary", "endapp", ""));
        List<String> options = List.of("-Doceanic.rules.local=" + policy, "-Doceanic.log.file=" + dir.resolve("events.log"));

        assertTrue(runExample(options, "loadlib", evil.toString())
            .endsWith("failed: java.lang.UnsatisfiedLinkError: Can't load library: " + evil + "\n"));
        assertTrue(runExample(options, "loadlib", good.toString()).endsWith("loaded: " + good + "\n"));

        String events = Files.readString(dir.resolve("events.log"));
        assertTrue(events.split("\\|no evil\\|Execute Rule\\|", -1).length == 2 && events.contains("path=" + evil + " "), events);
        assertTrue(!events.contains("path=" + good), events);
    }
}
