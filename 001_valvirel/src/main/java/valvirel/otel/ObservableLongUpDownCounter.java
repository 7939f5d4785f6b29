/*
 * Holds a shaded observable long up-down counter so callers can release it as a Closeable, with
 * close delegating directly to the inner instrument.
 */
package valvirel.otel;

import java.io.Closeable;

public class ObservableLongUpDownCounter implements Closeable {

  final valvirel.shadow.io.opentelemetry.api.metrics.ObservableLongUpDownCounter inner;

  ObservableLongUpDownCounter(valvirel.shadow.io.opentelemetry.api.metrics.ObservableLongUpDownCounter inner) {
    this.inner = inner;
  }

  @Override
  public void close() {
    inner.close();
  }
}
