/*
 * Wraps an OpenTelemetry double histogram; each record call is passed straight to it, with the
 * attributes unwrapped when they are given.
 */
package valvirel.otel;

public class DoubleHistogram {

	final valvirel.shadow.io.opentelemetry.api.metrics.DoubleHistogram inner;

	DoubleHistogram(valvirel.shadow.io.opentelemetry.api.metrics.DoubleHistogram inner) {
		this.inner = inner;
	}

	public void record(double value) {
		inner.record(value);
	}

	public void record(double value, Attributes attributes) {
		inner.record(value, attributes.inner);
	}

}
