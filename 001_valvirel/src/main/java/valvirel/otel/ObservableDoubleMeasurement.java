/*
 * Wraps a shaded double measurement that is handed to callbacks, and forwards recorded values with
 * or without attributes. Its internalToOtel returns the inner object, so batch callbacks can
 * register it.
 */
package valvirel.otel;

public class ObservableDoubleMeasurement implements ObservableMeasurement {

  final valvirel.shadow.io.opentelemetry.api.metrics.ObservableDoubleMeasurement inner;

  ObservableDoubleMeasurement(valvirel.shadow.io.opentelemetry.api.metrics.ObservableDoubleMeasurement inner) {
    this.inner = inner;
  }

  public void record(double value) {
    inner.record(value);
  }

  public void record(double value, Attributes attributes) {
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

    void accept(ObservableDoubleMeasurement measurement);
  }
}
