/*
 * Holds a shaded observable double counter so callers can release it as a Closeable, with close
 * delegating directly to the inner instrument.
 */
package valvirel.otel;

import java.io.Closeable;

public class ObservableDoubleCounter implements Closeable {

  final valvirel.shadow.io.opentelemetry.api.metrics.ObservableDoubleCounter inner;

  ObservableDoubleCounter(valvirel.shadow.io.opentelemetry.api.metrics.ObservableDoubleCounter inner) {
    this.inner = inner;
  }

  @Override
  public void close() {
    inner.close();
  }
}
