/*
 * Holds a shaded observable double gauge so callers can release it as a Closeable, with close
 * delegating directly to the inner instrument.
 */
package valvirel.otel;

import java.io.Closeable;

public class ObservableDoubleGauge implements Closeable {

  final valvirel.shadow.io.opentelemetry.api.metrics.ObservableDoubleGauge inner;

  ObservableDoubleGauge(valvirel.shadow.io.opentelemetry.api.metrics.ObservableDoubleGauge inner) {
    this.inner = inner;
  }

  @Override
  public void close() {
    inner.close();
  }
}
