package oceanic.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AgentPropertiesImplTest {
    private static final File BASE = new File("/base");

    private static AgentPropertiesImpl accepted(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        AgentPropertiesImpl properties = new AgentPropertiesImpl();
        properties.acceptAgentProperties(map, BASE);
        return properties;
    }

    @Test
    void booleansDefaultAsNamedAndReadOnlyTrueAndFalse() {
        AgentPropertiesImpl properties = accepted(
            "oceanic.ControllerSecure", "FALSE", "oceanic.ControllerRelay", "True", "oceanic.UseSunNetHttp", "yes");

        assertFalse(properties.getBooleanOrTrue(AgentProperty.CONTROLLER_SECURE));
        assertTrue(properties.getBooleanOrFalse(AgentProperty.CONTROLLER_RELAY));
        assertFalse(properties.getBooleanOrFalse(AgentProperty.USE_SUN_NET_HTTP));
        assertTrue(properties.getBooleanOrTrue(AgentProperty.USE_SUN_NET_HTTP));
        assertTrue(properties.getBooleanOrTrue(AgentProperty.CONTROLLER_PRESENT));
        assertFalse(properties.getBooleanOrFalse(AgentProperty.SHOW_START));
    }

    @Test
    void onlyAgentPropertiesAreTakenAndTheControllerIsNoUser() {
        AgentPropertiesImpl properties = accepted(
            "com.waratek.NodeId", "legacy", "oceanic.NodeId", "current", "user.name", "someone",
            "com.waratek.OrgId", "org", "oceanic.log.mode", "LOCAL");

        properties.updateProperties(Map.of("oceanic.NodeId", "fromController", "oceanic.ProbeJavaVM", "false"), BASE);

        assertEquals("fromController", properties.getValue(AgentProperty.NODE_ID));
        assertTrue(properties.isSpecifiedByUser(AgentProperty.NODE_ID));
        assertFalse(properties.isSpecifiedByUser(AgentProperty.PROBE_JAVA_VM));
        assertEquals(Map.of("oceanic.NodeId", "fromController", "com.waratek.OrgId", "org",
            "oceanic.log.mode", "LOCAL", "oceanic.ProbeJavaVM", "false"), properties.export());
    }
}
