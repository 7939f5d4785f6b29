/*
 * Wraps an OpenTelemetry long counter; add forwards each increment, with or without unwrapped
 * attributes, to the inner counter.
 */
package valvirel.otel;

public class LongCounter {

	final valvirel.shadow.io.opentelemetry.api.metrics.LongCounter inner;

	LongCounter(valvirel.shadow.io.opentelemetry.api.metrics.LongCounter inner) {
		this.inner = inner;
	}

	public void add(long value) {
		inner.add(value);
	}

	public void add(long value, Attributes attributes) {
		inner.add(value, attributes.inner);
	}

}
