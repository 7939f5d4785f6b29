package oceanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * Starts an application with -javaagent:oceanic.jar (or oceanic-iast.jar) from the built agent home and reads the agent's boot output.
 */
class ContainerBootIT {

    /** The application started with the agent. */
    public static class Application {
        public static void main(String[] args) {
            System.out.println("application started");
        }
    }

    @Test
    void bootsUpToTheCore(@TempDir Path dir) throws Exception {
        Path properties = dir.resolve("agent.properties");
        Files.write(properties, String.join("\n",
            "oceanic.ShowStart=true",
            "oceanic.ControllerPresent=false",
            "oceanic.ConsoleLog=console.log",
            "oceanic.agent.name=fromFile",
            "oceanic.ControllerKey=ENC(4q8yLsnAXJTKIawp25EVcw==)").getBytes(StandardCharsets.UTF_8));
        String output = bootUpToTheCore("oceanic.jar", properties, "-Doceanic.agent.name=fromCommandLine");

        assertTrue(output.contains(": oceanic.agent.name=fromCommandLine\n"), output);
        assertTrue(output.contains(": oceanic.ControllerKey=ENC(********)\n"), output);
        assertTrue(new String(Files.readAllBytes(dir.resolve("console.log")), StandardCharsets.UTF_8)
            .contains("Starting AAMS Agent"));
    }

    @Test
    void bootsTheIastAgentUpToTheCore(@TempDir Path dir) throws Exception {
        Path properties = dir.resolve("iast.properties");
        Files.write(properties, String.join("\n",
            "oceanic.ShowStart=true", "oceanic.IastFindingsUrl=http://127.0.0.1:9/findings", "oceanic.IastUserName=alice",
            "oceanic.IastToken=ENC(4q8yLsnAXJTKIawp25EVcw==)", "oceanic.IastOrgId=org-42", "oceanic.IastEventsFile=iast.cef")
            .getBytes(StandardCharsets.UTF_8));

        String output = bootUpToTheCore("oceanic-iast.jar", properties);

        assertTrue(output.contains(": oceanic.IastToken=ENC(********)\n"), output);
        assertTrue(output.contains("IAST events file: " + dir.resolve("iast.cef")), output);
        assertTrue(Files.isRegularFile(dir.resolve("iast.cef")));
    }

    /** Starts the application with the agent jar of the built home; returns the agent's boot output. */
    private static String bootUpToTheCore(String agentJar, Path properties, String... options) throws Exception {
        String home = System.getProperty("agent.home");
        String classes = new File(Application.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-javaagent:" + new File(home, agentJar), "-Doceanic.OceanicProperties=" + properties));
        command.addAll(List.of(options));
        command.addAll(List.of("-cp", classes, Application.class.getName()));

        Process java = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(java.waitFor(60, TimeUnit.SECONDS));

        assertTrue(output.contains("Starting AAMS Agent"), output);
        assertTrue(output.contains("Valvirel Core 1.0.0, Valvirel"), output);
        assertTrue(output.contains("application started"), output);
        assertEquals(0, java.exitValue());
        return output;
    }
}
