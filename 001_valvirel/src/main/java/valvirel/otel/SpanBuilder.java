/*
 * Wraps a shaded OpenTelemetry span builder. Each setter forwards to it, unwrapping Attributes,
 * AttributeKey and SpanKind arguments through their inner field, and returns this for chaining.
 * startSpan ends the chain by starting the shaded span and wrapping it in a new Span.
 */
package valvirel.otel;

import java.util.concurrent.TimeUnit;

public class SpanBuilder {
    final valvirel.shadow.io.opentelemetry.api.trace.SpanBuilder inner;

    SpanBuilder(valvirel.shadow.io.opentelemetry.api.trace.SpanBuilder inner) {
        this.inner = inner;
    }

    public SpanBuilder setAllAttributes(Attributes attributes) {
        inner.setAllAttributes(attributes.inner);
        return this;
    }

    /**
     * Int overload for Long keys, since the generic overload would need the value boxed as a Long.
     */
    public SpanBuilder setAttribute(AttributeKey<Long> key, int value) {
        inner.setAttribute(key.inner, value);
        return this;
    }

    public <T> SpanBuilder setAttribute(AttributeKey<T> key, T value) {
        inner.setAttribute(key.inner, value);
        return this;
    }

    public <T> SpanBuilder setAttribute(String key, boolean value) {
        inner.setAttribute(key, value);
        return this;
    }

    public SpanBuilder setAttribute(String key, double value) {
        inner.setAttribute(key, value);
        return this;
    }

    public SpanBuilder setAttribute(String key, long value) {
        inner.setAttribute(key, value);
        return this;
    }

    public SpanBuilder setAttribute(String key, String value) {
        inner.setAttribute(key, value);
        return this;
    }

    public SpanBuilder setNoParent() {
        inner.setNoParent();
        return this;
    }

    public SpanBuilder setSpanKind(SpanKind kind) {
        inner.setSpanKind(kind.inner);
        return this;
    }

    public SpanBuilder setStartTimestamp(long timestamp, TimeUnit unit) {
        inner.setStartTimestamp(timestamp, unit);
        return this;
    }

    /**
     * Returns a new wrapper around whatever span the shaded builder starts.
     */
    public Span startSpan() {
        return new Span(inner.startSpan());
    }
}
