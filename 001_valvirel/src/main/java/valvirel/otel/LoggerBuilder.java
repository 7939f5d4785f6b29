/*
 * Configures an OpenTelemetry logger builder, chaining the version and schema URL setters before
 * build returns a wrapped Logger.
 */
package valvirel.otel;

public class LoggerBuilder {

	final valvirel.shadow.io.opentelemetry.api.logs.LoggerBuilder inner;

	LoggerBuilder(valvirel.shadow.io.opentelemetry.api.logs.LoggerBuilder inner) {
		this.inner = inner;
	}

	public LoggerBuilder setInstrumentationVersion(String version) {
		inner.setInstrumentationVersion(version);
		return this;
	}

	public LoggerBuilder setSchemaUrl(String schemaUrl) {
		inner.setSchemaUrl(schemaUrl);
		return this;
	}

	public Logger build() {
		return new Logger(inner.build());
	}

}
