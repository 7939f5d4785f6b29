/*
 * Exposes a shaded OpenTelemetry meter through this package's types. Each factory method asks the
 * inner meter for a builder and wraps it. Batch callbacks go the other way: they unwrap the given
 * measurements to their shaded form through internalToOtel before registering, so the inner API
 * receives only its own objects.
 */
package valvirel.otel;

public class Meter {

  final valvirel.shadow.io.opentelemetry.api.metrics.Meter inner;

  Meter(valvirel.shadow.io.opentelemetry.api.metrics.Meter inner) {
    this.inner = inner;
  }

  public BatchCallback batchCallback(
      Runnable runnable,
      ObservableMeasurement observableMeasurement,
      ObservableMeasurement... additionalMeasurements) {
    // The first measurement is dereferenced here, so a null one throws NullPointerException before
    // the inner meter is called.
    return new BatchCallback(
        inner.batchCallback(
            runnable,
            observableMeasurement.internalToOtel(),
            mapAdditionalMeasurements(additionalMeasurements))
    );
  }

  public LongCounterBuilder counterBuilder(String name) {
    return new LongCounterBuilder(inner.counterBuilder(name));
  }

  public DoubleGaugeBuilder gaugeBuilder(String name) {
    return new DoubleGaugeBuilder(inner.gaugeBuilder(name));
  }

  public DoubleHistogramBuilder histogramBuilder(String name) {
    return new DoubleHistogramBuilder(inner.histogramBuilder(name));
  }

  public LongUpDownCounterBuilder upDownCounterBuilder(String name) {
    return new LongUpDownCounterBuilder(inner.upDownCounterBuilder(name));
  }

  /**
   * Converts the varargs array element by element, keeping the order. A null array stays null, and
   * an empty one becomes a fresh empty array. For example, two wrapped measurements yield a
   * two-element array of their inner objects.
   */
  private static valvirel.shadow.io.opentelemetry.api.metrics.ObservableMeasurement[]
  mapAdditionalMeasurements(ObservableMeasurement[] measurements) {
    if (measurements == null) {
      return null;
    }
    if (measurements.length == 0) {
      return new valvirel.shadow.io.opentelemetry.api.metrics.ObservableMeasurement[0];
    }
    valvirel.shadow.io.opentelemetry.api.metrics.ObservableMeasurement[] result =
        new valvirel.shadow.io.opentelemetry.api.metrics.ObservableMeasurement[measurements.length];
    for (int i = 0; i < measurements.length; i++) {
      result[i] = measurements[i].internalToOtel();
    }
    return result;
  }
}
