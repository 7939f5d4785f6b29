/*
 * Wraps an OpenTelemetry batch callback; close forwards to the inner callback, and Closeable lets
 * try-with-resources call it.
 */
package valvirel.otel;

import java.io.Closeable;

public class BatchCallback implements Closeable {
  final valvirel.shadow.io.opentelemetry.api.metrics.BatchCallback inner;

  BatchCallback(final valvirel.shadow.io.opentelemetry.api.metrics.BatchCallback inner) {
    this.inner = inner;
  }

  @Override
  public void close() {
    this.inner.close();
  }
}
