package valvirel.core.ai;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvirel.core.ai.configuration.AgentIdentity;
import valvirel.otel.OpenTelemetry;

class ReflectiveAgentInterfaceSpiTest {

    /** Shaped like the agent jar's oceanic.ai.CapabilityContainer. */
    public static final class CapabilityContainer {
        static Map<String, Object> capabilities;

        public static Map<String, Object> getCapabilities() {
            return capabilities;
        }
    }

    /** Shaped like oceanic.configuration.SimpleAgentIdentity. */
    public static final class SimpleAgentIdentity {
        public String getId() { return "node-1"; }
        public String getName() { return "checkout"; }
    }

    /** Shaped like oceanic.events.HostEvents. */
    public static final class HostEvents {
        String message;
        String[] headers;
        String[][] extensions;

        public void cefEvent(String message, String[] headers, String[][] extensions) {
            this.message = message;
            this.headers = headers;
            this.extensions = extensions;
        }
    }

    /** Lacks getName(), so it cannot stand for an AgentIdentity. */
    public static final class Nameless {
        public String getId() { return "node-1"; }
    }

    @BeforeAll
    static void withoutTelemetry() {
        // a missing required capability is reported as a self-test failure, which is also sent to telemetry
        OpenTelemetry.initialize(null);
    }

    private static AgentInterfaceSpi publish(String id, Object instance) {
        CapabilityContainer.capabilities = new HashMap<>();
        CapabilityContainer.capabilities.put(id, instance);
        return ReflectiveAgentInterfaceSpi.getSpi(CapabilityContainer.class.getName(), "getCapabilities");
    }

    @Test
    void capabilityIsCalledOnTheAgentJarsObject() {
        AgentInterfaceSpi spi = publish("configuration.agentIdentity", new SimpleAgentIdentity());
        AgentIdentity identity = spi.getCapability(Capabilities.AGENT_IDENTITY);
        assertEquals("node-1", identity.getId());
        assertEquals("checkout", identity.getName());
    }

    @Test
    void eventsReachTheAgentJarThroughTheCefEventListener() {
        HostEvents hostEvents = new HostEvents();
        AgentInterfaceSpi spi = publish("events.common", hostEvents);
        spi.getCapability(Capabilities.COMMON_EVENTS).cefEvent("CEF:0", new String[] {"p"}, new String[][] {{"k", "v"}});
        assertEquals("CEF:0", hostEvents.message);
        assertArrayEquals(new String[] {"k", "v"}, hostEvents.extensions[0]);
    }

    @Test
    void objectMissingAMethodGivesNoCapability() {
        assertNull(publish("configuration.agentIdentity", new Nameless()).getCapability(Capabilities.AGENT_IDENTITY));
    }
}
