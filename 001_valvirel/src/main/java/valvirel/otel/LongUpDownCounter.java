/*
 * Wraps an OpenTelemetry long up-down counter; add forwards each delta, which may be negative,
 * plus any unwrapped attributes.
 */
package valvirel.otel;

public class LongUpDownCounter {

	final valvirel.shadow.io.opentelemetry.api.metrics.LongUpDownCounter inner;

	LongUpDownCounter(valvirel.shadow.io.opentelemetry.api.metrics.LongUpDownCounter inner) {
		this.inner = inner;
	}

	public void add(long value) {
		inner.add(value);
	}

	public void add(long value, Attributes attributes) {
		inner.add(value, attributes.inner);
	}

}
