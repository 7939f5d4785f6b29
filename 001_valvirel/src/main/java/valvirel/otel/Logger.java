/*
 * Wraps an OpenTelemetry logger; logRecordBuilder wraps whatever record builder the inner logger
 * returns.
 */
package valvirel.otel;

public class Logger {

	final valvirel.shadow.io.opentelemetry.api.logs.Logger inner;

	Logger(valvirel.shadow.io.opentelemetry.api.logs.Logger inner) {
		this.inner = inner;
	}

	public LogRecordBuilder logRecordBuilder() {
		return new LogRecordBuilder(inner.logRecordBuilder());
	}

}
