/*
 * Pairs a string key with a wrapped Value: it unwraps the value, builds the OpenTelemetry
 * key-value, and wraps the result.
 */
package valvirel.otel;

public class KeyValue {

	final valvirel.shadow.io.opentelemetry.api.common.KeyValue inner;

	KeyValue(valvirel.shadow.io.opentelemetry.api.common.KeyValue inner) {
		this.inner = inner;
	}

	public static KeyValue of(String key, Value<?> value) {
		return new KeyValue(valvirel.shadow.io.opentelemetry.api.common.KeyValue.of(key, value.inner));
	}

}
