/*
 * Configures an OpenTelemetry double histogram builder through chained setters that each return
 * this wrapper, then builds a wrapped histogram or moves to a wrapped long histogram builder.
 */
package valvirel.otel;

import java.util.List;

public class DoubleHistogramBuilder {

	final valvirel.shadow.io.opentelemetry.api.metrics.DoubleHistogramBuilder inner;

	DoubleHistogramBuilder(valvirel.shadow.io.opentelemetry.api.metrics.DoubleHistogramBuilder inner) {
		this.inner = inner;
	}

	public DoubleHistogram build() {
		return new DoubleHistogram(inner.build());
	}

	public LongHistogramBuilder ofLongs() {
		return new LongHistogramBuilder(inner.ofLongs());
	}

	public DoubleHistogramBuilder setDescription(String description) {
		inner.setDescription(description);
		return this;
	}

	/**
	 * The boundary list goes to the inner builder as given; this wrapper neither checks nor sorts
	 * it.
	 */
	public DoubleHistogramBuilder setExplicitBucketBoundariesAdvice(List<Double> boundaries) {
		inner.setExplicitBucketBoundariesAdvice(boundaries);
		return this;
	}

	public DoubleHistogramBuilder setUnit(String unit) {
		inner.setUnit(unit);
		return this;
	}

}
