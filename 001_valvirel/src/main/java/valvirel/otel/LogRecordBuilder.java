/*
 * Assembles one OpenTelemetry log record: chained setters pass the body, severity, timestamps,
 * event name and attributes to the inner builder and return this wrapper, and emit hands the
 * record on. Wrapped arguments such as Attributes, AttributeKey, Value and Severity are unwrapped
 * through their inner field, so a null one throws NullPointerException.
 */
package valvirel.otel;

import java.util.concurrent.TimeUnit;

public class LogRecordBuilder {

	final valvirel.shadow.io.opentelemetry.api.logs.LogRecordBuilder inner;

	LogRecordBuilder(valvirel.shadow.io.opentelemetry.api.logs.LogRecordBuilder inner) {
		this.inner = inner;
	}

	public void emit() {
		inner.emit();
	}

	public LogRecordBuilder setAllAttributes(Attributes attributes) {
		inner.setAllAttributes(attributes.inner);
		return this;
	}

	/**
	 * The typed key fixes T, so the compiler makes the value match the key's type.
	 */
	public <T> LogRecordBuilder setAttribute(AttributeKey<T> key, T value) {
		inner.setAttribute(key.inner, value);
		return this;
	}

	public LogRecordBuilder setAttribute(String key, boolean value) {
		inner.setAttribute(key, value);
		return this;
	}

	public LogRecordBuilder setAttribute(String key, double value) {
		inner.setAttribute(key, value);
		return this;
	}

	public LogRecordBuilder setAttribute(String key, long value) {
		inner.setAttribute(key, value);
		return this;
	}

	public LogRecordBuilder setAttribute(String key, String value) {
		inner.setAttribute(key, value);
		return this;
	}

	public LogRecordBuilder setBody(Value<?> value) {
		inner.setBody(value.inner);
		return this;
	}

	public LogRecordBuilder setBody(String body) {
		inner.setBody(body);
		return this;
	}

	public LogRecordBuilder setEventName(String eventName) {
		inner.setEventName(eventName);
		return this;
	}

	/**
	 * The observed time is given as an amount plus a unit, for example 1500 with MILLISECONDS for
	 * 1.5 seconds; the inner builder does the conversion.
	 */
	public LogRecordBuilder setObservedTimestamp(long timestamp, TimeUnit unit) {
		inner.setObservedTimestamp(timestamp, unit);
		return this;
	}

	public LogRecordBuilder setSeverity(Severity severity) {
		inner.setSeverity(severity.inner);
		return this;
	}

	public LogRecordBuilder setSeverityText(String severityText) {
		inner.setSeverityText(severityText);
		return this;
	}

	/**
	 * Uses the same amount-plus-unit form as setObservedTimestamp but sets the record's own
	 * timestamp.
	 */
	public LogRecordBuilder setTimestamp(long timestamp, TimeUnit unit) {
		inner.setTimestamp(timestamp, unit);
		return this;
	}

}
