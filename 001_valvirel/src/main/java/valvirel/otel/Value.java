/*
 * Typed wrapper around a shaded OpenTelemetry Value, made only through static factories that
 * convert a Java value, or nested wrappers, into the shaded form. The type parameter records what
 * kind of value was given. Because inner is held as Value<?>, T is not checked at run time.
 */
package valvirel.otel;

public class Value<T extends Object> {
    final valvirel.shadow.io.opentelemetry.api.common.Value<?> inner;

    private Value(valvirel.shadow.io.opentelemetry.api.common.Value<?> inner) {
        this.inner = inner;
    }

    public static Value<Boolean> of(boolean value){
        return new Value<>(valvirel.shadow.io.opentelemetry.api.common.Value.of(value));
    }
    /**
     * Byte arrays come back typed as ByteBuffer values.
     */
    public static Value<java.nio.ByteBuffer> of(byte[] bytes){
        return new Value<>(valvirel.shadow.io.opentelemetry.api.common.Value.of(bytes));
    }
    public static Value<Double> of(double value){
        return new Value<>(valvirel.shadow.io.opentelemetry.api.common.Value.of(value));
    }
    public static Value<Long> of(long value){
        return new Value<>(valvirel.shadow.io.opentelemetry.api.common.Value.of(value));
    }
    /**
     * Unwraps each KeyValue into a shaded array of the same length, in argument order; a null
     * element throws NullPointerException when its inner field is read.
     */
    public static Value<java.util.List<KeyValue>> of(KeyValue... value){
        var innerValues = new valvirel.shadow.io.opentelemetry.api.common.KeyValue[value.length];
        for (int i = 0; i < value.length; i++) {
            innerValues[i] = value[i].inner;
        }
        return new Value<>(valvirel.shadow.io.opentelemetry.api.common.Value.of(innerValues));
    }
    public static Value<java.util.List<Value<?>>> of(Value<?>... value) {
        var innerValues = new valvirel.shadow.io.opentelemetry.api.common.Value[value.length];
        for (int i = 0; i < value.length; i++) {
            innerValues[i] = value[i].inner;
        }
        return new Value<>(valvirel.shadow.io.opentelemetry.api.common.Value.of(innerValues));
    }
    public static Value<String> of(String value){
        return new Value<>(valvirel.shadow.io.opentelemetry.api.common.Value.of(value));
    }
    /**
     * Same conversion as the varargs overload, copying elements by index into an array sized to
     * the list; an empty list yields an empty array value.
     */
    public static Value<java.util.List<Value<?>>> of(java.util.List<Value<?>> values){
        var innerValues = new valvirel.shadow.io.opentelemetry.api.common.Value[values.size()];
        for (int i = 0; i < values.size(); i++) {
            innerValues[i] = values.get(i).inner;
        }
        return new Value<>(valvirel.shadow.io.opentelemetry.api.common.Value.of(innerValues));
    }
    /**
     * Each entry becomes a shaded KeyValue in the map's iteration order, so the result's order is
     * only as fixed as the map's. The result is typed like the KeyValue overload.
     */
    public static Value<java.util.List<KeyValue>> of(java.util.Map<String, Value<?>> map){
        var values = new valvirel.shadow.io.opentelemetry.api.common.KeyValue[map.size()];
        int i = 0;
        for (var keyValue : map.entrySet()) {
            values[i++] = valvirel.shadow.io.opentelemetry.api.common.KeyValue.of(keyValue.getKey(), keyValue.getValue().inner);
        }
        return new Value<>(valvirel.shadow.io.opentelemetry.api.common.Value.of(values));
    }

}
