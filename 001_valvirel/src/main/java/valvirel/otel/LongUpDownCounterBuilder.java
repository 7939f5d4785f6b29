/*
 * Wraps a shaded OpenTelemetry up-down counter builder. The setters configure the inner builder
 * and return this for chaining, and each build method delegates to the inner builder and wraps the
 * result in this package's type.
 */
package valvirel.otel;

public class LongUpDownCounterBuilder {

  final valvirel.shadow.io.opentelemetry.api.metrics.LongUpDownCounterBuilder inner;

  LongUpDownCounterBuilder(
      valvirel.shadow.io.opentelemetry.api.metrics.LongUpDownCounterBuilder inner) {
    this.inner = inner;
  }

  public LongUpDownCounter build() {
    return new LongUpDownCounter(inner.build());
  }

  public ObservableLongMeasurement buildObserver() {
    return new ObservableLongMeasurement(inner.buildObserver());
  }

  public ObservableLongUpDownCounter buildWithCallback(ObservableLongMeasurement.Consumer consumer) {
    // Each time the inner callback fires, its shaded measurement is wrapped anew before it reaches
    // the consumer.
    return new ObservableLongUpDownCounter(
        inner.buildWithCallback(measurement -> consumer.accept(new ObservableLongMeasurement(measurement)))
    );
  }

  public DoubleUpDownCounterBuilder ofDoubles() {
    return new DoubleUpDownCounterBuilder(inner.ofDoubles());
  }

  public LongUpDownCounterBuilder setDescription(String description) {
    inner.setDescription(description);
    return this;
  }

  public LongUpDownCounterBuilder setUnit(String unit) {
    inner.setUnit(unit);
    return this;
  }
}
