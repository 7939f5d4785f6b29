/*
 * Creates single-valued option keys for strings, integers, booleans and string arrays. Each key
 * wraps an OptionDefinition that supplies the property key, the default and the parser, and both
 * createDefaultValue and parse produce a FixedOptionValue whose source and value are fixed at
 * construction.
 */
package valvirel.core.agent.config;

public final class FixedOptionKey<T> extends OptionKey<T, FixedOptionValue<T>> {
    static FixedOptionKey<String> fixedString(String propertyKey, String defaultValue) {
        return new FixedOptionKey<>(OptionDefinition.string(propertyKey, defaultValue));
    }

    static FixedOptionKey<Integer> fixedInteger(String propertyKey, Integer defaultValue) {
        return new FixedOptionKey<>(OptionDefinition.integer(propertyKey, defaultValue));
    }

    static FixedOptionKey<Boolean> fixedBool(String propertyKey, Boolean defaultValue) {
        return new FixedOptionKey<>(OptionDefinition.bool(propertyKey, defaultValue));
    }

    static FixedOptionKey<String[]> fixedStringArray(String propertyKey, String[] defaultValue) {
        return new FixedOptionKey<>(OptionDefinition.stringArray(propertyKey, defaultValue));
    }

    private FixedOptionKey(OptionDefinition<T> definition) {
        super(definition);
    }

    @Override
    FixedOptionValue<T> createDefaultValue() {
        return FixedOptionValue.make(getShortKey(), OptionSource.DEFAULT, optionDefinition.createDefaultValue());
    }

    @Override
    FixedOptionValue<T> parse(OptionSource source, String text) {
        T parsed = optionDefinition.parse(text);
        // Null from the parser is replaced by the default, but the given source is kept. For
        // example, boolean text "yes" with default false yields false, tagged with that source
        // rather than DEFAULT.
        return FixedOptionValue.make(getShortKey(), source, parsed == null ? optionDefinition.createDefaultValue() : parsed);
    }
}
