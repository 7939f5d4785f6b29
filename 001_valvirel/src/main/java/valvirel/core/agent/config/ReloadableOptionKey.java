/*
 * Mirrors FixedOptionKey but wraps each default or parsed result in a ReloadableValue, whose
 * stored pair can later be replaced, with its listeners run afterwards. The factories cover
 * strings, integers, booleans and string arrays.
 */
package valvirel.core.agent.config;

import valvirel.core.config.FlagFeature;

final class ReloadableOptionKey<T> extends OptionKey<T, ReloadableValue<T>> {
    static ReloadableOptionKey<String> reloadableString(String propertyKey, String defaultValue) {
        return new ReloadableOptionKey<>(OptionDefinition.string(propertyKey, defaultValue));
    }

    static ReloadableOptionKey<Integer> reloadableInteger(String propertyKey, Integer defaultValue) {
        return new ReloadableOptionKey<>(OptionDefinition.integer(propertyKey, defaultValue));
    }

    static ReloadableOptionKey<Boolean> reloadableBool(String propertyKey, Boolean defaultValue) {
        return new ReloadableOptionKey<>(OptionDefinition.bool(propertyKey, defaultValue));
    }

    static ReloadableOptionKey<String[]> reloadableStringArray(String propertyKey, FlagFeature feature, String[] defaultValue) {
        return new ReloadableOptionKey<>(OptionDefinition.stringArray(propertyKey, defaultValue));
    }

    private ReloadableOptionKey(OptionDefinition<T> definition) {
        super(definition);
    }

    @Override
    ReloadableValue<T> createDefaultValue() {
        return ReloadableValue.make(getShortKey(), OptionSource.DEFAULT, optionDefinition.createDefaultValue());
    }

    @Override
    ReloadableValue<T> parse(OptionSource source, String text) {
        T parsed = optionDefinition.parse(text);
        // A null parse result falls back to the definition's default while keeping the given
        // source; for example, integer text "12x" with default 5 yields 5.
        return ReloadableValue.make(getShortKey(), source, parsed == null ? optionDefinition.createDefaultValue() : parsed);
    }
}
