/*
 * Wraps a shaded OpenTelemetry span and forwards each call to it unchanged. Attributes,
 * AttributeKey and StatusCode arguments are first unwrapped through their inner field. Methods
 * that change the span return this, so calls can be chained off SpanBuilder.startSpan. The static
 * factories current and getInvalid build a new wrapper on every call, so two wrappers may hold the
 * same underlying span, and comparing wrappers by reference says nothing about the span.
 */
package valvirel.otel;

import java.util.concurrent.TimeUnit;

public class Span {
    final valvirel.shadow.io.opentelemetry.api.trace.Span inner;

    /**
     * Package-private, so wrappers are only made in this package, by SpanBuilder.startSpan or by
     * the static factories below.
     */
    Span(valvirel.shadow.io.opentelemetry.api.trace.Span inner) {
        this.inner = inner;
    }

    public Span addEvent(String name) {
        inner.addEvent(name);
        return this;
    }

    public Span addEvent(String name, long timestamp, TimeUnit unit) {
        inner.addEvent(name, timestamp, unit);
        return this;
    }

    /**
     * A null attributes argument fails with NullPointerException here, when its inner field is
     * read, before anything reaches the span.
     */
    public Span addEvent(String name, Attributes attributes) {
        inner.addEvent(name, attributes.inner);
        return this;
    }

    public Span addEvent(String name, Attributes attributes, long timestamp, TimeUnit unit) {
        inner.addEvent(name, attributes.inner, timestamp, unit);
        return this;
    }

    public static Span current() {
        return new Span(valvirel.shadow.io.opentelemetry.api.trace.Span.current());
    }

    public void end() {
        inner.end();
    }

    public void end(long timestamp, TimeUnit unit) {
        inner.end(timestamp, unit);
    }

    public static Span getInvalid() {
        return new Span(valvirel.shadow.io.opentelemetry.api.trace.Span.getInvalid());
    }

    public boolean isRecording() {
        return inner.isRecording();
    }

    public Span recordException(Throwable exception) {
        inner.recordException(exception);
        return this;
    }

    public Span recordException(Throwable exception, Attributes attributes) {
        inner.recordException(exception, attributes.inner);
        return this;
    }

    public Span setAllAttributes(Attributes attributes) {
        inner.setAllAttributes(attributes.inner);
        return this;
    }

    /**
     * Takes an int for a Long key, which the generic overload cannot accept because an Integer is
     * not a Long.
     */
    public Span setAttribute(AttributeKey<Long> key, int value) {
        inner.setAttribute(key.inner, value);
        return this;
    }

    public <T> Span setAttribute(AttributeKey<T> key, T value) {
        inner.setAttribute(key.inner, value);
        return this;
    }

    public Span setAttribute(String key, boolean value) {
        inner.setAttribute(key, value);
        return this;
    }

    public Span setAttribute(String key, double value) {
        inner.setAttribute(key, value);
        return this;
    }

    public Span setAttribute(String key, long value) {
        inner.setAttribute(key, value);
        return this;
    }

    public Span setAttribute(String key, String value) {
        inner.setAttribute(key, value);
        return this;
    }

    public Span setStatus(StatusCode code) {
        inner.setStatus(code.inner);
        return this;
    }

    public Span setStatus(StatusCode code, String description) {
        inner.setStatus(code.inner, description);
        return this;
    }

    public Span updateName(String name) {
        inner.updateName(name);
        return this;
    }
}
