/*
 * Configures an OpenTelemetry long counter builder through setters that return this wrapper, then
 * yields a wrapped counter, observer or callback counter; ofDoubles moves to a double builder.
 */
package valvirel.otel;

public class LongCounterBuilder {

	final valvirel.shadow.io.opentelemetry.api.metrics.LongCounterBuilder inner;

	LongCounterBuilder(valvirel.shadow.io.opentelemetry.api.metrics.LongCounterBuilder inner) {
		this.inner = inner;
	}

	public LongCounter build() {
		return new LongCounter(inner.build());
	}

	public ObservableLongMeasurement buildObserver() {
		return new ObservableLongMeasurement(inner.buildObserver());
	}

	/**
	 * Unlike the no-argument overload, this one registers the consumer with the inner
	 * buildWithCallback and returns an observable counter; each measurement is wrapped before the
	 * consumer sees it.
	 */
	public ObservableLongCounter buildObserver(ObservableLongMeasurement.Consumer consumer) {
		return new ObservableLongCounter(inner.buildWithCallback(measurement -> {
			consumer.accept(new ObservableLongMeasurement(measurement));
		}));
	}

	public DoubleCounterBuilder ofDoubles() {
		return new DoubleCounterBuilder(inner.ofDoubles());
	}

	public LongCounterBuilder setDescription(String description) {
		inner.setDescription(description);
		return this;
	}

	public LongCounterBuilder setUnit(String unit) {
		inner.setUnit(unit);
		return this;
	}

}
