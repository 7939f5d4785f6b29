/*
 * Wraps an OpenTelemetry double gauge; set forwards each value, and a null Attributes throws
 * NullPointerException when its inner field is read.
 */
package valvirel.otel;

public class DoubleGauge {

	final valvirel.shadow.io.opentelemetry.api.metrics.DoubleGauge inner;

	DoubleGauge(valvirel.shadow.io.opentelemetry.api.metrics.DoubleGauge inner) {
		this.inner = inner;
	}

	public void set(double value) {
		inner.set(value);
	}

	public void set(double value, Attributes attributes) {
		inner.set(value, attributes.inner);
	}

}
