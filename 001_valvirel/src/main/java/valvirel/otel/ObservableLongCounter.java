/*
 * Holds a shaded observable long counter so callers can release it as a Closeable, with close
 * delegating directly to the inner instrument.
 */
package valvirel.otel;

import java.io.Closeable;

public class ObservableLongCounter implements Closeable {

  final valvirel.shadow.io.opentelemetry.api.metrics.ObservableLongCounter inner;

  ObservableLongCounter(valvirel.shadow.io.opentelemetry.api.metrics.ObservableLongCounter inner) {
    this.inner = inner;
  }

  @Override
  public void close() {
    inner.close();
  }
}
