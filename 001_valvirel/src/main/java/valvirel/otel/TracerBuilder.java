/*
 * Wraps a shaded tracer builder. The setters forward the instrumentation version or schema URL and
 * return this, and build wraps the resulting shaded tracer in a new Tracer.
 */
package valvirel.otel;

public class TracerBuilder {
    final valvirel.shadow.io.opentelemetry.api.trace.TracerBuilder inner;

    TracerBuilder(valvirel.shadow.io.opentelemetry.api.trace.TracerBuilder inner) {
        this.inner = inner;
    }

    public Tracer build() {
        return new Tracer(inner.build());
    }

    public TracerBuilder setInstrumentationVersion(String version) {
        inner.setInstrumentationVersion(version);
        return this;
    }

    public TracerBuilder setSchemaUrl(String schemaUrl) {
        inner.setSchemaUrl(schemaUrl);
        return this;
    }
}
