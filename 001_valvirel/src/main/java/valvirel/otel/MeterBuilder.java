/*
 * Wraps a shaded meter builder. The setters configure the inner builder and return this for
 * chaining, and build wraps the inner meter in this package's Meter type.
 */
package valvirel.otel;

public class MeterBuilder {

  final valvirel.shadow.io.opentelemetry.api.metrics.MeterBuilder inner;

  MeterBuilder(valvirel.shadow.io.opentelemetry.api.metrics.MeterBuilder inner) {
    this.inner = inner;
  }

  public Meter build() {
    return new Meter(inner.build());
  }

  public MeterBuilder setInstrumentationVersion(String instrumentationScopeVersion) {
    inner.setInstrumentationVersion(instrumentationScopeVersion);
    return this;
  }

  public MeterBuilder setSchemaUrl(String schemaUrl) {
    inner.setSchemaUrl(schemaUrl);
    return this;
  }
}
