package oceanic.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesLoaderTest {

    @AfterEach
    void clearSystemProperties() {
        System.clearProperty("oceanic.OceanicProperties");
        System.clearProperty("oceanic.agent.name");
    }

    @Test
    void systemPropertiesWinOverTheFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("agent.properties");
        Files.write(file, String.join("\n",
            "oceanic.agent.name=fromFile",
            "com.waratek.ControllerHost=legacy",
            "oceanic.ControllerHost=current",
            "oceanic.ConsoleLog=logs/console.log",
            "oceanic.ShowStart= true ").getBytes(StandardCharsets.UTF_8));
        System.setProperty("oceanic.OceanicProperties", file.toString());
        System.setProperty("oceanic.agent.name", "fromCommandLine");

        AgentPropertiesImpl properties = PropertiesLoader.load();

        assertEquals("fromCommandLine", properties.getValue(AgentProperty.AGENT_NAME));
        assertEquals("current", properties.getValue(AgentProperty.CONTROLLER_HOST));
        assertEquals(new File(dir.toFile(), "logs/console.log").getPath(), properties.getValue(AgentProperty.CONSOLE_LOG));
        assertTrue(properties.getBooleanOrFalse(AgentProperty.SHOW_START));
        assertTrue(properties.isSpecifiedByUser(AgentProperty.CONTROLLER_HOST));
        assertFalse(properties.isSpecifiedByUser(AgentProperty.NODE_ID));
        assertEquals(file.toFile(), properties.propertiesFile());
        assertEquals("fromCommandLine", properties.export().get("oceanic.agent.name"));
    }

    @Test
    void aMissingFileIsReported(@TempDir Path dir) {
        System.setProperty("oceanic.OceanicProperties", dir.resolve("missing.properties").toString());
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            AgentPropertiesImpl properties = PropertiesLoader.load();
            assertTrue(properties.isSpecifiedByUser(AgentProperty.OCEANIC_PROPERTIES));
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("AAMS Agent error: AAMS Agent properties file \""
            + dir.resolve("missing.properties") + "\" defined by property \"OceanicProperties\" does not exist"),
            captured.toString());
    }
}
