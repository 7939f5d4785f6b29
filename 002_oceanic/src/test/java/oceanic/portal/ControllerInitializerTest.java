package oceanic.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oceanic.ArmrInfo;
import oceanic.MessagesWhitelabel;
import oceanic.Product;
import oceanic.configuration.ControllerConfiguration;
import oceanic.configuration.RuleConfigurationChangeNotifier;
import oceanic.configuration.SimpleAgentIdentity;
import oceanic.events.EventsDispatcherConfiguration;
import oceanic.events.HostEvents;
import oceanic.localfs.LocalPropertyFilesEditor;
import oceanic.logger.Logger;
import oceanic.privileges.SimplePrivilegedContext;
import oceanic.properties.AgentPropertiesImpl;
import oceanic.properties.Algorithm;
import oceanic.properties.Encryption;
import stubs.ControllerStub;
import stubs.ElasticsearchStub;

/**
 * The agent's start of controller communication, in process against the stand-ins: the events that reach the Web
 * Portal or Elasticsearch, re-registration of a node the controller does not know, and the unavailable actions.
 */
class ControllerInitializerTest {

    private static final Encryption ENCRYPTION = Encryption.make(Logger.NOOP, Algorithm.DEFAULT);

    @TempDir
    Path home;
    private final HostEvents hostEvents = new HostEvents();

    private ControllerStub controller(int port) throws Exception {
        Path rules = Files.write(home.resolve("served.armr"), "app(\"demo\"):\nendapp\n".getBytes(StandardCharsets.UTF_8));
        return new ControllerStub(port, rules.toFile(), null, 1);
    }

    private void initialize(int controllerPort, String... properties) throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("oceanic.ControllerHost", "127.0.0.1");
        values.put("oceanic.ControllerPort", Integer.toString(controllerPort));
        values.put("oceanic.ControllerSecure", "false");
        values.put("oceanic.ElasticsearchHost", "127.0.0.1");
        values.put("oceanic.ElasticsearchPort", "1");
        values.put("oceanic.ElasticsearchSecure", "false");
        for (int i = 0; i < properties.length; i += 2) {
            values.put(properties[i], properties[i + 1]);
        }
        AgentPropertiesImpl agentProperties = new AgentPropertiesImpl();
        agentProperties.acceptAgentProperties(values, home.toFile());
        File agentHome = home.toFile();
        ControllerInitializer.initializeCommunicationWithController(new Product(), agentHome,
            ArmrInfo.make(ArmrInfo.ALL_ARMR_RULE_TYPES, new int[][] {{2, 2}}), "1.0.0", null, hostEvents, null,
            new RuleConfigurationChangeNotifier(), null, new SimpleAgentIdentity("test"), new SimplePrivilegedContext(),
            ControllerConfiguration.createFromProperties(Logger.NOOP, agentHome, new File(agentHome, "oceanic.jar"),
                agentProperties, ENCRYPTION),
            Logger.NOOP, new EventsDispatcherConfiguration(), ENCRYPTION, "oceanic.jar", agentProperties);
    }

    private static <T> List<T> await(Supplier<List<T>> found) throws InterruptedException {
        for (int wait = 0; wait < 150 && found.get().isEmpty(); wait++) {
            Thread.sleep(100);
        }
        return found.get();
    }

    private void putEvent() {
        hostEvents.cefEvent("blocked", new String[] {"ARMR", "2.2", "demo rule", "Block", "High"},
            new String[][] {{"outcome", "blocked"}});
    }

    @Test
    void eventsReachTheWebPortal() throws Exception {
        ControllerStub controller = controller(0);
        try {
            initialize(controller.port(), "oceanic.OrgId", "org-1", "oceanic.accessKey", "AKID", "oceanic.secretKey",
                "secret", "oceanic.ControllerHostAlternatives", "false");
            putEvent();
            List<ControllerStub.Request> posted = await(() -> controller.received("/events/2").stream()
                .filter(request -> request.method.equals("POST")).toList());
            assertEquals("org-1", posted.get(0).orgId);
            assertTrue(posted.get(0).body.startsWith("[{") && posted.get(0).body.contains("\"rule\":\"demo rule\""),
                posted.get(0).body);
            // the node status, reported every second as the controller asks, carries the delivery status
            assertTrue(await(() -> controller.received("/api/2/agents/status").stream()
                .filter(request -> request.body.contains("\"eventWriteStatus\":\"OK\"")).toList()).size() > 0);
        } finally {
            controller.stop();
        }
    }

    @Test
    void eventsLandInElasticsearch() throws Exception {
        ControllerStub controller = controller(0);
        ElasticsearchStub elasticsearch = new ElasticsearchStub(0);
        try {
            initialize(controller.port(), "oceanic.ElasticsearchPort", Integer.toString(elasticsearch.port()),
                "oceanic.ElasticsearchIndex", "agents");
            putEvent();
            List<String> documents = await(() -> elasticsearch.documents("agents-"));
            assertTrue(documents.get(0).contains("\"rule\":\"demo rule\""), documents.get(0));
        } finally {
            controller.stop();
            elasticsearch.stop();
        }
    }

    @Test
    void registersAgainWhenTheControllerDoesNotKnowTheNode() throws Exception {
        File identity = home.resolve("instance." + MessagesWhitelabel.DEFAULT_PROPERTIES_FILENAME).toFile();
        LocalPropertyFilesEditor.saveNodeCredentials(Logger.NOOP, ENCRYPTION, identity, new NodeCredentials("old", "pw"));
        ControllerStub controller = controller(0);
        try {
            initialize(controller.port(), "oceanic.ControllerUnavailableAction", "ignore"); // no Elasticsearch here
            assertEquals(1, controller.received("/api/2/agents").size());
            assertNotEquals("old", LocalPropertyFilesEditor.loadNodeCredentials(Logger.NOOP, ENCRYPTION, identity).getId());
        } finally {
            controller.stop();
        }
    }

    @Test
    void failStopsTheStartWhenTheControllerIsDown() throws Exception {
        assertThrows(ControllerException.class, () -> initialize(freePort(), "oceanic.ControllerUnavailableAction", "fail"));
    }

    @Test
    void ignoreGoesOnWithoutTheController() throws Exception {
        initialize(freePort(), "oceanic.ControllerUnavailableAction", "ignore");
    }

    @Test
    void retryRegistersOnceTheControllerIsUp() throws Exception {
        int port = freePort();
        initialize(port, "oceanic.ControllerUnavailableAction", "retry");
        ControllerStub controller = controller(port);
        try {
            assertEquals(1, await(() -> controller.received("/api/2/agents/file/jvc.rules")).size());
        } finally {
            controller.stop();
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
