package valvirel.core.agent.config;

/**
 * The key of an option: its definition (name, type, default) and how a value of it is made.
 *
 * @param <T> the type of the option's value
 * @param <V> the kind of value holder the key creates
 */
public abstract class OptionKey<T, V extends OptionValue<T>> {
    final OptionDefinition<T> optionDefinition;

    OptionKey(OptionDefinition<T> optionDefinition) {
        this.optionDefinition = optionDefinition;
    }

    public final String getShortKey() {
        return optionDefinition.getShortKey();
    }

    final String getTypeLabel() {
        return optionDefinition.getTypeLabel();
    }

    abstract V createDefaultValue();

    abstract V parse(OptionSource source, String text);

    @Override
    public String toString() {
        return getShortKey();
    }
}
