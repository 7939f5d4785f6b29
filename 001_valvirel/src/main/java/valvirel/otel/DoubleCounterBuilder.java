/*
 * Wraps an OpenTelemetry double counter builder; setters forward and return this for chaining, and
 * each build method wraps what the inner builder produces.
 */
package valvirel.otel;

public class DoubleCounterBuilder {
  final valvirel.shadow.io.opentelemetry.api.metrics.DoubleCounterBuilder inner;

  DoubleCounterBuilder(final valvirel.shadow.io.opentelemetry.api.metrics.DoubleCounterBuilder inner) {
    this.inner = inner;
  }

  public DoubleCounter build() {
    return new DoubleCounter(this.inner.build());
  }

  public ObservableDoubleMeasurement buildObserver() {
    return new ObservableDoubleMeasurement(this.inner.buildObserver());
  }

  /**
   * Each time the inner callback runs, its measurement is wrapped in a new
   * ObservableDoubleMeasurement before the given consumer receives it.
   */
  public ObservableDoubleCounter buildWithCallback(final ObservableDoubleMeasurement.Consumer callback) {
    return new ObservableDoubleCounter(this.inner.buildWithCallback(measure -> callback.accept(
        new ObservableDoubleMeasurement(measure)
    )));
  }

  public DoubleCounterBuilder setDescription(final String value) {
    this.inner.setDescription(value);
    return this;
  }

  public DoubleCounterBuilder setUnit(final String value) {
    this.inner.setUnit(value);
    return this;
  }
}
