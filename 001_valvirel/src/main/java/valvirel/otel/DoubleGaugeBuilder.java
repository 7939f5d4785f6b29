/*
 * Configures an OpenTelemetry double gauge builder through setters that return this wrapper, then
 * yields a wrapped synchronous gauge, a wrapped observer, or a gauge driven by a callback; ofLongs
 * moves to a wrapped long gauge builder.
 */
package valvirel.otel;

public class DoubleGaugeBuilder {

	final valvirel.shadow.io.opentelemetry.api.metrics.DoubleGaugeBuilder inner;

	DoubleGaugeBuilder(valvirel.shadow.io.opentelemetry.api.metrics.DoubleGaugeBuilder inner) {
		this.inner = inner;
	}

	public DoubleGauge build() {
		return new DoubleGauge(inner.build());
	}

	public ObservableDoubleMeasurement buildObserver() {
		return new ObservableDoubleMeasurement(inner.buildObserver());
	}

	public ObservableDoubleGauge buildWithCallback(ObservableDoubleMeasurement.Consumer consumer) {
		// The consumer never sees the inner measurement: on each callback the inner measurement is
		// first wrapped in a new ObservableDoubleMeasurement.
		return new ObservableDoubleGauge(inner.buildWithCallback(measurement -> {
			consumer.accept(new ObservableDoubleMeasurement(measurement));
		}));
	}

	public LongGaugeBuilder ofLongs() {
		return new LongGaugeBuilder(inner.ofLongs());
	}

	public DoubleGaugeBuilder setDescription(String description) {
		inner.setDescription(description);
		return this;
	}

	public DoubleGaugeBuilder setUnit(String unit) {
		inner.setUnit(unit);
		return this;
	}

}
