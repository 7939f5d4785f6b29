/*
 * Wraps a shaded OpenTelemetry tracer; spanBuilder starts the Span path by wrapping the shaded
 * builder in a new SpanBuilder.
 */
package valvirel.otel;

public class Tracer {
    final valvirel.shadow.io.opentelemetry.api.trace.Tracer inner;

    Tracer(valvirel.shadow.io.opentelemetry.api.trace.Tracer inner) {
        this.inner = inner;
    }

    public SpanBuilder spanBuilder(String spanName) {
        return new SpanBuilder(inner.spanBuilder(spanName));
    }
}
