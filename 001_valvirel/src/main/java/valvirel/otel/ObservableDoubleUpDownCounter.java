/*
 * Holds a shaded observable double up-down counter so callers can release it as a Closeable, with
 * close delegating directly to the inner instrument.
 */
package valvirel.otel;

import java.io.Closeable;

public class ObservableDoubleUpDownCounter implements Closeable {

  final valvirel.shadow.io.opentelemetry.api.metrics.ObservableDoubleUpDownCounter inner;

  ObservableDoubleUpDownCounter(
      valvirel.shadow.io.opentelemetry.api.metrics.ObservableDoubleUpDownCounter inner) {
    this.inner = inner;
  }

  @Override
  public void close() {
    inner.close();
  }
}
