package valvirel.core.agent.config;

import java.util.Arrays;

/**
 * The value of an option, with the source it was taken from.
 */
public abstract class OptionValue<V> {
    private final String shortKey;

    protected OptionValue(String shortKey) {
        this.shortKey = shortKey;
    }

    protected abstract SourceAndValue<V> getSourceAndValue();

    public V getValue() {
        return getSourceAndValue().getValue();
    }

    public OptionSource getSource() {
        return getSourceAndValue().getSource();
    }

    public String getShortKey() {
        return shortKey;
    }

    /**
     * @return the name of the option as it was given in its source, e.g. {@code oceanic.log.file}
     */
    public String getFullPropertyName() {
        return getSource().fullAttributeName(shortKey);
    }

    @Override
    public String toString() {
        V value = getValue();
        return value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
    }
}
