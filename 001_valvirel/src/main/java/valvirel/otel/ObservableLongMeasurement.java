/*
 * Wraps a shaded long measurement that is handed to callbacks, and forwards recorded values with
 * or without attributes. Its internalToOtel returns the inner object, so batch callbacks can
 * register it.
 */
package valvirel.otel;

public class ObservableLongMeasurement implements ObservableMeasurement {

  final valvirel.shadow.io.opentelemetry.api.metrics.ObservableLongMeasurement inner;

  ObservableLongMeasurement(
      valvirel.shadow.io.opentelemetry.api.metrics.ObservableLongMeasurement inner) {
    this.inner = inner;
  }

  public void record(long value) {
    inner.record(value);
  }

  public void record(long value, Attributes attributes) {
    // The inner object of the Attributes wrapper is passed on, so a null attributes argument
    // throws NullPointerException.
    inner.record(value, attributes.inner);
  }

  @Override
  public valvirel.shadow.io.opentelemetry.api.metrics.ObservableMeasurement internalToOtel() {
    return inner;
  }

  /**
   * This callback type receives the wrapped measurement, and builders adapt it to the shaded
   * callback.
   */
  public interface Consumer {

    void accept(ObservableLongMeasurement measurement);
  }
}
