/*
 * Wraps a shaded meter provider and hands out meters and meter builders for a scope name. Each
 * call creates a new wrapper around the inner result.
 */
package valvirel.otel;

public class MeterProvider {

  final valvirel.shadow.io.opentelemetry.api.metrics.MeterProvider inner;

  MeterProvider(valvirel.shadow.io.opentelemetry.api.metrics.MeterProvider inner) {
    this.inner = inner;
  }

  public Meter get(String instrumentationScopeName) {
    return new Meter(inner.get(instrumentationScopeName));
  }

  public MeterBuilder meterBuilder(String instrumentationScopeName) {
    return new MeterBuilder(inner.meterBuilder(instrumentationScopeName));
  }

}
