package valvirel.core.agent.config;

/**
 * An option's value together with the source it was taken from.
 */
public final class SourceAndValue<V> {
    private final OptionSource source;
    private final V value;

    public SourceAndValue(OptionSource source, V value) {
        this.source = source;
        this.value = value;
    }

    public OptionSource getSource() {
        return source;
    }

    public V getValue() {
        return value;
    }
}
