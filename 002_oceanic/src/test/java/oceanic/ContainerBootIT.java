package oceanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts an application with -javaagent:oceanic.jar from the built agent home and reads the agent's boot output.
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
        String home = System.getProperty("agent.home");
        String classes = new File(Application.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();

        Process java = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-javaagent:" + new File(home, "oceanic.jar"),
            "-Doceanic.OceanicProperties=" + properties,
            "-Doceanic.agent.name=fromCommandLine",
            "-cp", classes, Application.class.getName())
            .redirectErrorStream(true).start();
        String output = new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(java.waitFor(60, TimeUnit.SECONDS));

        assertTrue(output.contains(": oceanic.agent.name=fromCommandLine\n"), output);
        assertTrue(output.contains(": oceanic.ControllerKey=ENC(********)\n"), output);
        assertTrue(output.contains("Starting AAMS Agent"), output);
        assertTrue(output.contains("Valvirel Core 1.0.0, Valvirel"), output);
        // the core's Main does not exist yet: the agent halts before the application starts
        assertTrue(output.contains("AAMS Agent error: java.lang.ClassNotFoundException: valvirel.core.Main"), output);
        assertEquals(1, java.exitValue());
        assertTrue(new String(Files.readAllBytes(dir.resolve("console.log")), StandardCharsets.UTF_8)
            .contains("Starting AAMS Agent"));
    }
}
