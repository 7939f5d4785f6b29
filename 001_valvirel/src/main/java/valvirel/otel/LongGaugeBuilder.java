/*
 * Configures an OpenTelemetry long gauge builder through setters that return this wrapper, then
 * yields a wrapped gauge, observer or gauge driven by a callback.
 */
package valvirel.otel;

public class LongGaugeBuilder {

	final valvirel.shadow.io.opentelemetry.api.metrics.LongGaugeBuilder inner;

	LongGaugeBuilder(valvirel.shadow.io.opentelemetry.api.metrics.LongGaugeBuilder inner) {
		this.inner = inner;
	}

	public LongGauge build() {
		return new LongGauge(inner.build());
	}

	public ObservableLongMeasurement buildObserver() {
		return new ObservableLongMeasurement(inner.buildObserver());
	}

	public ObservableLongGauge buildWithCallback(ObservableLongMeasurement.Consumer consumer) {
		// On each callback the inner measurement is wrapped in a new ObservableLongMeasurement
		// before it reaches the consumer.
		return new ObservableLongGauge(inner.buildWithCallback(measurement -> {
			consumer.accept(new ObservableLongMeasurement(measurement));
		}));
	}

	public LongGaugeBuilder setDescription(String description) {
		inner.setDescription(description);
		return this;
	}

	public LongGaugeBuilder setUnit(String unit) {
		inner.setUnit(unit);
		return this;
	}

}
