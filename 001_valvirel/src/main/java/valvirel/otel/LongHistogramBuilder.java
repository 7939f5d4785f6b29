/*
 * Configures an OpenTelemetry long histogram builder through chained setters that return this
 * wrapper, then builds a wrapped long histogram.
 */
package valvirel.otel;

import java.util.List;

public class LongHistogramBuilder {

	final valvirel.shadow.io.opentelemetry.api.metrics.LongHistogramBuilder inner;

	LongHistogramBuilder(valvirel.shadow.io.opentelemetry.api.metrics.LongHistogramBuilder inner) {
		this.inner = inner;
	}

	public LongHistogram build() {
		return new LongHistogram(inner.build());
	}

	public LongHistogramBuilder setDescription(String description) {
		inner.setDescription(description);
		return this;
	}

	/**
	 * The boundaries here are Long, to match the recorded long values; the list reaches the inner
	 * builder as given.
	 */
	public LongHistogramBuilder setExplicitBucketBoundariesAdvice(List<Long> boundaries) {
		inner.setExplicitBucketBoundariesAdvice(boundaries);
		return this;
	}

	public LongHistogramBuilder setUnit(String unit) {
		inner.setUnit(unit);
		return this;
	}

}
