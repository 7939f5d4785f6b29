/*
 * Wraps an OpenTelemetry long histogram; each record call forwards the value, and any attributes
 * are unwrapped, to the inner histogram.
 */
package valvirel.otel;

public class LongHistogram {

	final valvirel.shadow.io.opentelemetry.api.metrics.LongHistogram inner;

	LongHistogram(valvirel.shadow.io.opentelemetry.api.metrics.LongHistogram inner) {
		this.inner = inner;
	}

	public void record(long value) {
		inner.record(value);
	}

	public void record(long value, Attributes attributes) {
		inner.record(value, attributes.inner);
	}

}
