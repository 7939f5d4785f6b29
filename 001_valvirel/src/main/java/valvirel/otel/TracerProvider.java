/*
 * Wraps a shaded tracer provider, the entry point for obtaining tracers. Both get overloads and
 * tracerBuilder forward the instrumentation name, plus the version if given. Each call wraps its
 * result in a new Tracer or TracerBuilder.
 */
package valvirel.otel;

public class TracerProvider {
    final valvirel.shadow.io.opentelemetry.api.trace.TracerProvider inner;

    TracerProvider(valvirel.shadow.io.opentelemetry.api.trace.TracerProvider inner) {
        this.inner = inner;
    }

    public Tracer get(String instrumentationName) {
        return new Tracer(inner.get(instrumentationName));
    }

    public Tracer get(String instrumentationName, String instrumentationVersion) {
        return new Tracer(inner.get(instrumentationName, instrumentationVersion));
    }

    public TracerBuilder tracerBuilder(String instrumentationName) {
        return new TracerBuilder(inner.tracerBuilder(instrumentationName));
    }
}
