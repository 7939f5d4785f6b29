/*
 * Wraps an OpenTelemetry double counter; both add methods forward the value, the second also
 * unwrapping the given Attributes to its inner set.
 */
package valvirel.otel;

public class DoubleCounter {
  final valvirel.shadow.io.opentelemetry.api.metrics.DoubleCounter inner;

  DoubleCounter(final valvirel.shadow.io.opentelemetry.api.metrics.DoubleCounter inner) {
    this.inner = inner;
  }

  public void add(final double value) {
    this.inner.add(value);
  }

  public void add(final double value, final Attributes attributes) {
    this.inner.add(value, attributes.inner);
  }
}
