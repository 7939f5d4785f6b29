/*
 * Option value whose source and value pair is set once in the constructor and returned unchanged
 * by every getSourceAndValue call; the protected constructor lets FixedNullableOptionValue add its
 * default.
 */
package valvirel.core.agent.config;

public class FixedOptionValue<V> extends OptionValue<V> {

    public static <T> FixedOptionValue<T> make(String shortKey, OptionSource source, T value) {
        return new FixedOptionValue<>(shortKey, new SourceAndValue<>(source, value));
    }

    private final SourceAndValue<V> sourceAndValue;

    protected FixedOptionValue(String shortKey, SourceAndValue<V> sourceAndValue) {
        super(shortKey);
        this.sourceAndValue = sourceAndValue;
    }

    @Override
    protected SourceAndValue<V> getSourceAndValue() {
        return sourceAndValue;
    }
}
