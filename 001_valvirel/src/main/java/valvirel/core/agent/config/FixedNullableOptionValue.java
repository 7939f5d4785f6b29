/*
 * Fixed option value that also keeps the option's default next to its source and value, so a null
 * parsed value can be compared against, or replaced by, that default.
 */
package valvirel.core.agent.config;

public class FixedNullableOptionValue<V> extends FixedOptionValue<V> {
    private final V defaultValue;

    static <T> FixedNullableOptionValue<T> make(String shortKey, T defaultValue, OptionSource source, T value) {
        return new FixedNullableOptionValue<>(shortKey, defaultValue, new SourceAndValue<T>(source, value));
    }

    private FixedNullableOptionValue(String shortKey, V defaultValue, SourceAndValue<V> value) {
        super(shortKey, value);
        this.defaultValue = defaultValue;
    }

    public V getDefaultValue() {
        return defaultValue;
    }
}
