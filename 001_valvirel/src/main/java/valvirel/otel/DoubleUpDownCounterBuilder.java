/*
 * Configures an OpenTelemetry double up-down counter builder through setters that return this
 * wrapper, then yields a wrapped synchronous counter, a wrapped observer, or a counter driven by a
 * callback.
 */
package valvirel.otel;

public class DoubleUpDownCounterBuilder {

	final valvirel.shadow.io.opentelemetry.api.metrics.DoubleUpDownCounterBuilder inner;

	DoubleUpDownCounterBuilder(valvirel.shadow.io.opentelemetry.api.metrics.DoubleUpDownCounterBuilder inner) {
		this.inner = inner;
	}

	public DoubleUpDownCounter build() {
		return new DoubleUpDownCounter(inner.build());
	}

	public ObservableDoubleMeasurement buildObserver() {
		return new ObservableDoubleMeasurement(inner.buildObserver());
	}

	public ObservableDoubleUpDownCounter buildWithCallback(ObservableDoubleMeasurement.Consumer consumer) {
		// On each callback the inner measurement is wrapped in a new ObservableDoubleMeasurement
		// before the consumer gets it, so the consumer only deals with wrapper types.
		return new ObservableDoubleUpDownCounter(inner.buildWithCallback(measurement -> {
			consumer.accept(new ObservableDoubleMeasurement(measurement));
		}));
	}

	public DoubleUpDownCounterBuilder setDescription(String description) {
		inner.setDescription(description);
		return this;
	}

	public DoubleUpDownCounterBuilder setUnit(String unit) {
		inner.setUnit(unit);
		return this;
	}

}
