/*
 * Wraps an OpenTelemetry long gauge; set forwards the current value, with or without unwrapped
 * attributes, to the inner gauge.
 */
package valvirel.otel;

public class LongGauge {

	final valvirel.shadow.io.opentelemetry.api.metrics.LongGauge inner;

	LongGauge(valvirel.shadow.io.opentelemetry.api.metrics.LongGauge inner) {
		this.inner = inner;
	}

	public void set(long value) {
		inner.set(value);
	}

	public void set(long value, Attributes attributes) {
		inner.set(value, attributes.inner);
	}

}
