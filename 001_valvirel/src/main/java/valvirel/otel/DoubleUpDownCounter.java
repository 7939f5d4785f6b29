/*
 * Wraps an OpenTelemetry double up-down counter; add forwards each delta, which may be negative,
 * along with any unwrapped attributes.
 */
package valvirel.otel;

public class DoubleUpDownCounter {

	final valvirel.shadow.io.opentelemetry.api.metrics.DoubleUpDownCounter inner;

	DoubleUpDownCounter(valvirel.shadow.io.opentelemetry.api.metrics.DoubleUpDownCounter inner) {
		this.inner = inner;
	}

	public void add(double value) {
		inner.add(value);
	}

	public void add(double value, Attributes attributes) {
		inner.add(value, attributes.inner);
	}

}
