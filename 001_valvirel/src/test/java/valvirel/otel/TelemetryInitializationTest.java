package valvirel.otel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.OceanicJarAgentConfig;
import valvirel.core.agent.config.OptionDescriptor;
import valvirel.core.agent.config.OptionSource;

class TelemetryInitializationTest {

    private static AgentOptions options(String... properties) {
        Map<String, String> exported = new HashMap<>();
        for (int i = 0; i < properties.length; i += 2) {
            exported.put("oceanic." + properties[i], properties[i + 1]);
        }
        return AgentOptions.create(OptionDescriptor.discoverConstants(OceanicJarAgentConfig.class), exported,
                OptionSource.AGENT_STARTUP_OPTIONS);
    }

    @Test
    void anEndpointStartingWithASlashIsTakenRelativeToTheController() {
        assertEquals("https://controller.test:8443/otel", TelemetryInitialization.createConfig(options(
                "telemetry.Enabled", "true", "telemetry.Endpoint", "/otel", "ControllerHost", "controller.test",
                "ControllerPort", "8443", "ControllerSecure", "true")).getBaseEndpoint());
        assertEquals("http://controller.test/otel", TelemetryInitialization.createConfig(options(
                "telemetry.Enabled", "true", "telemetry.Endpoint", "/otel", "ControllerHost", "controller.test"))
                .getBaseEndpoint());
        assertNull(TelemetryInitialization.createConfig(options("telemetry.Enabled", "true", "telemetry.Endpoint", "/otel")));
        assertEquals("http://127.0.0.1:4318", TelemetryInitialization.createConfig(options("telemetry.Enabled", "true",
                "telemetry.Endpoint", "http://127.0.0.1:4318", "ControllerHost", "controller.test")).getBaseEndpoint());
    }

    @Test
    void theOptionsGiveResourceAttributesExcludedMetricsAndTheFlushInterval() {
        TelemetryConfig config = TelemetryInitialization.createConfig(options("telemetry.Enabled", "true",
                "telemetry.Endpoint", "http://127.0.0.1:4318", "telemetry.ResourceAttributes",
                "team=blue,query=a=b,no-value,service.name=shop", "telemetry.ExcludedMetrics", "agent_up,portal_bytes_sent",
                "telemetry.FlushIntervalSeconds", "5", "telemetry.TracingEnabled", "true"), "rasp");
        Map<String, String> attributes = config.getResourceAttributes();
        assertEquals("blue", attributes.get("team"));
        assertEquals("a=b", attributes.get("query"));
        assertFalse(attributes.containsKey("no-value"));
        assertEquals("shop", attributes.get("service.name"));
        assertEquals("rasp", attributes.get("service.variant"));
        assertEquals(System.getProperty("java.version"), attributes.get("host.java.version"));
        assertArrayEquals(new String[] {"agent_up", "portal_bytes_sent"}, config.getExcludedMetrics());
        assertEquals(5, config.getFlushIntervalSeconds());
        assertEquals(true, config.isTracingEnabled());
    }

    @Test
    void disabledTelemetryOrNoEndpointGivesNoConfiguration() {
        assertNull(TelemetryInitialization.createConfig(options("telemetry.Endpoint", "http://127.0.0.1:4318")));
        assertNull(TelemetryInitialization.createConfig(options("telemetry.Enabled", "true")));
    }
}
