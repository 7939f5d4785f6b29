/*
 * STAND-IN, not an OpenTelemetry collector: a small OTLP/HTTP receiver for trying and testing the agent's telemetry
 * (valvirel.otel.impl.OpenTelemetrySdkConfig) on this machine. It takes the protobuf export requests that the OTLP
 * HTTP exporters POST to <base>/v1/metrics, <base>/v1/logs and <base>/v1/traces (any base path, so it can also stand
 * in for an endpoint relative to the controller), decodes them with the OTLP definitions (io.opentelemetry.proto),
 * keeps them and answers with an empty export response. Started from the command line, it prints what it receives.
 *
 *   java -cp stubs/target/stubs-1.0.0.jar:<opentelemetry-proto and protobuf-java jars> stubs.OtlpReceiver <port>
 */
package stubs;

import java.io.IOException;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.sun.net.httpserver.HttpExchange;

import io.opentelemetry.proto.collector.logs.v1.ExportLogsServiceRequest;
import io.opentelemetry.proto.collector.logs.v1.ExportLogsServiceResponse;
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceRequest;
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceResponse;
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest;
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceResponse;
import io.opentelemetry.proto.common.v1.AnyValue;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.logs.v1.LogRecord;
import io.opentelemetry.proto.logs.v1.ResourceLogs;
import io.opentelemetry.proto.logs.v1.ScopeLogs;
import io.opentelemetry.proto.metrics.v1.Metric;
import io.opentelemetry.proto.metrics.v1.NumberDataPoint;
import io.opentelemetry.proto.metrics.v1.ResourceMetrics;
import io.opentelemetry.proto.metrics.v1.ScopeMetrics;
import io.opentelemetry.proto.trace.v1.ResourceSpans;
import io.opentelemetry.proto.trace.v1.ScopeSpans;
import io.opentelemetry.proto.trace.v1.Span;

public final class OtlpReceiver extends StubServer {

    private static final String PROTOBUF = "application/x-protobuf";

    private final List<ExportMetricsServiceRequest> metrics = new CopyOnWriteArrayList<>();
    private final List<ExportLogsServiceRequest> logs = new CopyOnWriteArrayList<>();
    private final List<ExportTraceServiceRequest> traces = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        OtlpReceiver receiver = new OtlpReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 4318);
        receiver.print = true;
        System.out.println("OTLP/HTTP receiver stand-in listening on 127.0.0.1:" + receiver.port());
    }

    /** @param port 0 for any free port */
    public OtlpReceiver(int port) throws IOException {
        super(port);
    }

    public List<ExportMetricsServiceRequest> metrics() {
        return metrics;
    }

    public List<ExportLogsServiceRequest> logs() {
        return logs;
    }

    public List<ExportTraceServiceRequest> traces() {
        return traces;
    }

    @Override
    void handle(HttpExchange exchange, String method, String path) throws IOException {
        if (!method.equals("POST")) {
            send(exchange, 405, "text/plain", new byte[0]);
        } else if (!PROTOBUF.equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            send(exchange, 415, "text/plain", new byte[0]);
        } else if (path.endsWith("/v1/metrics")) {
            receive(exchange, ExportMetricsServiceRequest.parser(), metrics, OtlpReceiver::printMetrics,
                    ExportMetricsServiceResponse.getDefaultInstance());
        } else if (path.endsWith("/v1/logs")) {
            receive(exchange, ExportLogsServiceRequest.parser(), logs, OtlpReceiver::printLogs,
                    ExportLogsServiceResponse.getDefaultInstance());
        } else if (path.endsWith("/v1/traces")) {
            receive(exchange, ExportTraceServiceRequest.parser(), traces, OtlpReceiver::printTraces,
                    ExportTraceServiceResponse.getDefaultInstance());
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private <T> void receive(HttpExchange exchange, Parser<T> parser, List<T> received, Consumer<T> printer,
                             MessageLite response) throws IOException {
        T request = parser.parseFrom(readBytes(exchange));
        received.add(request);
        if (print) {
            printer.accept(request);
        }
        send(exchange, 200, PROTOBUF, response.toByteArray());
    }

    private static void printMetrics(ExportMetricsServiceRequest request) {
        for (ResourceMetrics resource : request.getResourceMetricsList()) {
            System.out.println("metrics from " + text(resource.getResource().getAttributesList()));
            for (ScopeMetrics scope : resource.getScopeMetricsList()) {
                for (Metric metric : scope.getMetricsList()) {
                    System.out.println("  " + scope.getScope().getName() + " " + metric.getName() + " "
                            + metric.getDataCase() + " " + points(metric));
                }
            }
        }
    }

    private static String points(Metric metric) {
        List<NumberDataPoint> points;
        switch (metric.getDataCase()) {
            case GAUGE: points = metric.getGauge().getDataPointsList(); break;
            case SUM: points = metric.getSum().getDataPointsList(); break;
            case HISTOGRAM: return metric.getHistogram().getDataPointsList().stream()
                    .map(point -> "count=" + point.getCount() + " sum=" + point.getSum() + text(point.getAttributesList()))
                    .toList().toString();
            default: return "";
        }
        return points.stream()
                .map(point -> (point.hasAsInt() ? String.valueOf(point.getAsInt()) : String.valueOf(point.getAsDouble()))
                        + text(point.getAttributesList()))
                .toList().toString();
    }

    private static void printLogs(ExportLogsServiceRequest request) {
        for (ResourceLogs resource : request.getResourceLogsList()) {
            System.out.println("logs from " + text(resource.getResource().getAttributesList()));
            for (ScopeLogs scope : resource.getScopeLogsList()) {
                for (LogRecord record : scope.getLogRecordsList()) {
                    System.out.println("  " + scope.getScope().getName() + " " + record.getSeverityNumber() + " "
                            + text(record.getBody()) + text(record.getAttributesList()));
                }
            }
        }
    }

    private static void printTraces(ExportTraceServiceRequest request) {
        for (ResourceSpans resource : request.getResourceSpansList()) {
            System.out.println("spans from " + text(resource.getResource().getAttributesList()));
            for (ScopeSpans scope : resource.getScopeSpansList()) {
                for (Span span : scope.getSpansList()) {
                    System.out.println("  " + scope.getScope().getName() + " " + span.getName() + " "
                            + span.getKind() + " " + (span.getEndTimeUnixNano() - span.getStartTimeUnixNano()) + "ns"
                            + text(span.getAttributesList()));
                }
            }
        }
    }

    private static String text(List<KeyValue> attributes) {
        StringJoiner joined = new StringJoiner(", ", "{", "}");
        for (KeyValue attribute : attributes) {
            joined.add(attribute.getKey() + "=" + text(attribute.getValue()));
        }
        return joined.toString();
    }

    private static String text(AnyValue value) {
        switch (value.getValueCase()) {
            case STRING_VALUE: return quote(value.getStringValue());
            case BOOL_VALUE: return String.valueOf(value.getBoolValue());
            case INT_VALUE: return String.valueOf(value.getIntValue());
            case DOUBLE_VALUE: return String.valueOf(value.getDoubleValue());
            default: return value.toString().trim();
        }
    }
}
