/*
 * Builds integer and boolean option keys whose parsed value may stay null. parse keeps whatever
 * the definition returns and stores the definition's default alongside it in a
 * FixedNullableOptionValue, so callers can tell unparsable input apart from a set value.
 */
package valvirel.core.agent.config;

public final class FixedNullableOptionKey<T> extends OptionKey<T, FixedNullableOptionValue<T>> {
    static FixedNullableOptionKey<Integer> fixedNullableInteger(String propertyKey, Integer defaultValue) {
        return new FixedNullableOptionKey<>(OptionDefinition.integer(propertyKey, defaultValue));
    }

    static FixedNullableOptionKey<Boolean> fixedNullableBool(String propertyKey, Boolean defaultValue) {
        return new FixedNullableOptionKey<>(OptionDefinition.bool(propertyKey, defaultValue));
    }

    private FixedNullableOptionKey(OptionDefinition<T> definition) {
        super(definition);
    }

    @Override
    FixedNullableOptionValue<T> createDefaultValue() {
        return FixedNullableOptionValue.make(getShortKey(), optionDefinition.createDefaultValue(), OptionSource.DEFAULT, optionDefinition.createDefaultValue());
    }

    @Override
    FixedNullableOptionValue<T> parse(OptionSource source, String text) {
        // Unlike FixedOptionKey, a failed parse is stored as null rather than swapped for the
        // default. For example, integer text "abc" gives value null, and the default is still
        // readable through getDefaultValue.
        return FixedNullableOptionValue.make(getShortKey(), optionDefinition.createDefaultValue(), source, optionDefinition.parse(text));
    }
}
