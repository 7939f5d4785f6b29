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

import stubs.ControllerStub;
import stubs.ElasticsearchStub;

/**
 * Starts an application with the agent from the built agent home against the controller and Elasticsearch
 * stand-ins: the agent registers, keeps its credentials, reports its status and takes the rules file.
 */
class ControllerRegistrationIT {

    @Test
    void registersAndTakesTheRules(@TempDir Path dir) throws Exception {
        Path served = Files.write(dir.resolve("served.armr"), "app(\"demo\"):\nendapp\n".getBytes(StandardCharsets.UTF_8));
        ControllerStub controller = new ControllerStub(0, served.toFile(), null, 15);
        ElasticsearchStub elasticsearch = new ElasticsearchStub(0);
        Path properties = Files.write(dir.resolve("agent.properties"), String.join("\n",
            "oceanic.ControllerHost=127.0.0.1",
            "oceanic.ControllerPort=" + controller.port(),
            "oceanic.ControllerSecure=false",
            "oceanic.ElasticsearchHost=127.0.0.1",
            "oceanic.ElasticsearchPort=" + elasticsearch.port(),
            "oceanic.ElasticsearchSecure=false",
            "oceanic.rules.local=rules.armr").getBytes(StandardCharsets.UTF_8));
        String classes = new File(ContainerBootIT.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        try {
            Process java = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-javaagent:" + new File(System.getProperty("agent.home"), "oceanic.jar"),
                "-Doceanic.OceanicProperties=" + properties,
                "-cp", classes, ContainerBootIT.Application.class.getName())
                .redirectErrorStream(true).start();
            String output = new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(java.waitFor(60, TimeUnit.SECONDS));

            assertTrue(output.contains("Security Rules received and applied."), output);
            assertEquals(1, controller.received("/api/2/agents").size());
            assertTrue(controller.received("/api/2/agents").get(0).body.contains("\"armrVersions\":\"1.0,"));
            assertTrue(controller.received("/api/2/agents/status").get(0).body.contains("\"nodeFingerprint\""));
            assertEquals(1, controller.received("/api/2/agents/file/jvc.rules").size());
            assertEquals(Files.readString(served), Files.readString(dir.resolve("rules.armr")));
            String identity = Files.readString(dir.resolve("instance.agent.properties"));
            assertTrue(identity.contains("oceanic.NodeId=ENC") && identity.contains("oceanic.NodePassword=ENC"), identity);
        } finally {
            controller.stop();
            elasticsearch.stop();
        }
    }
}
