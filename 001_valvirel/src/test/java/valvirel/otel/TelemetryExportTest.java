package valvirel.otel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.logs.v1.LogRecord;
import io.opentelemetry.proto.metrics.v1.Metric;
import io.opentelemetry.proto.metrics.v1.ResourceMetrics;
import io.opentelemetry.proto.resource.v1.Resource;
import stubs.OtlpReceiver;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.OceanicJarAgentConfig;
import valvirel.core.agent.config.OptionDescriptor;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.metrics.Metrics;
import valvirel.core.privileges.NoopPrivilegedContextController;
import valvirel.otel.impl.TelemetryPrivilegedContext;

class TelemetryExportTest {

    @Test
    void metricsLogsAndSpansReachTheReceiverAtTheFlushIntervalWithTheResourceAttributesAndWithoutExcludedMetrics()
            throws Exception {
        OtlpReceiver receiver = new OtlpReceiver(0);
        try {
            Map<String, String> properties = new HashMap<>();
            properties.put("oceanic.telemetry.Enabled", "true");
            properties.put("oceanic.telemetry.Endpoint", "http://127.0.0.1:" + receiver.port() + "/otel");
            properties.put("oceanic.telemetry.ResourceAttributes", "team=blue");
            properties.put("oceanic.telemetry.ExcludedMetrics", "taint_store_selector");
            properties.put("oceanic.telemetry.FlushIntervalSeconds", "1");
            properties.put("oceanic.telemetry.TracingEnabled", "true");
            AgentOptions options = AgentOptions.create(OptionDescriptor.discoverConstants(OceanicJarAgentConfig.class),
                    properties, OptionSource.AGENT_STARTUP_OPTIONS);
            TelemetryPrivilegedContext.setPrivilegedContextController(new NoopPrivilegedContextController());
            TelemetryInitialization.initializeTelemetry(options, "rasp");

            Metrics.AGENT_UP_GAUGE.set(1);
            Metrics.TAINT_STORE_SELECTOR_GAUGE.set(1);
            Metrics.logRecordBuilder().setBody("agent started").setSeverity(Severity.INFO).emit();
            OpenTelemetry.getTracer("valvirel.core").spanBuilder("start").startSpan().end();

            long deadline = System.currentTimeMillis() + 10000;
            while ((receiver.metrics().isEmpty() || receiver.logs().isEmpty() || receiver.traces().isEmpty())
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }

            ResourceMetrics exported = receiver.metrics().get(0).getResourceMetrics(0);
            List<String> names = exported.getScopeMetricsList().stream()
                    .flatMap(scope -> scope.getMetricsList().stream()).map(Metric::getName).toList();
            assertEquals(List.of("agent_up"), names);
            assertEquals(1, exported.getScopeMetrics(0).getMetrics(0).getGauge().getDataPoints(0).getAsInt());
            assertAttributes(exported.getResource());

            LogRecord record = receiver.logs().get(0).getResourceLogs(0).getScopeLogs(0).getLogRecords(0);
            assertEquals("agent started", record.getBody().getStringValue());
            assertAttributes(receiver.logs().get(0).getResourceLogs(0).getResource());
            assertEquals("start", receiver.traces().get(0).getResourceSpans(0).getScopeSpans(0).getSpans(0).getName());
            assertAttributes(receiver.traces().get(0).getResourceSpans(0).getResource());
        } finally {
            receiver.stop();
        }
    }

    private static void assertAttributes(Resource resource) {
        Map<String, String> attributes = resource.getAttributesList().stream()
                .collect(Collectors.toMap(KeyValue::getKey, attribute -> attribute.getValue().getStringValue()));
        assertEquals("oceanic-agent", attributes.get("service.name"));
        assertEquals("blue", attributes.get("team"));
        assertEquals("rasp", attributes.get("service.variant"));
    }
}
