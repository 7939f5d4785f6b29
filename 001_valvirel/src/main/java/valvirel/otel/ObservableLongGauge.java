/*
 * Holds a shaded observable long gauge so callers can release it as a Closeable, with close
 * delegating directly to the inner instrument.
 */
package valvirel.otel;

import java.io.Closeable;

public class ObservableLongGauge implements Closeable {

  final valvirel.shadow.io.opentelemetry.api.metrics.ObservableLongGauge inner;

  ObservableLongGauge(valvirel.shadow.io.opentelemetry.api.metrics.ObservableLongGauge inner) {
    this.inner = inner;
  }

  @Override
  public void close() {
    inner.close();
  }

}
