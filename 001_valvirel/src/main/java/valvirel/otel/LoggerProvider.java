/*
 * Hands out loggers by name: get wraps a logger directly, while loggerBuilder returns a wrapped
 * builder for more configuration first.
 */
package valvirel.otel;

public class LoggerProvider {

	final valvirel.shadow.io.opentelemetry.api.logs.LoggerProvider inner;

	LoggerProvider(valvirel.shadow.io.opentelemetry.api.logs.LoggerProvider inner) {
		this.inner = inner;
	}

	public Logger get(String name) {
		return new Logger(inner.get(name));
	}

	public LoggerBuilder loggerBuilder(String name) {
		return new LoggerBuilder(inner.loggerBuilder(name));
	}

}
