/*
 * Scans a class's public fields by reflection and wraps each public static final OptionKey
 * constant in a descriptor holding the key, whether it is marked Deprecated, and its Feature
 * group.
 */
package valvirel.core.agent.config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;

import valvirel.core.config.FlagFeature;

public final class OptionDescriptor {
    private final OptionKey<?, ?> key;
    private final boolean deprecated;
    private final FlagFeature feature;

    OptionDescriptor(OptionKey<?, ?> key, boolean deprecated, FlagFeature feature) {
        this.key = key;
        this.deprecated = deprecated;
        this.feature = feature;
    }

    OptionKey<?, ?> getOptionKey() {
        return key;
    }

    boolean isDeprecated() {
        return deprecated;
    }

    FlagFeature getFeature() {
        return feature;
    }

    // Finds all OptionKey constants declared on the specified class and returns them as a collection of OptionDescriptors
    public static Collection<OptionDescriptor> discoverConstants(Class<?> c) {
        Collection<OptionDescriptor> result = new ArrayList<>();

        // getFields returns public fields, inherited ones included, in no guaranteed order, so the
        // order of the result should not be relied on.
        for (Field field : c.getFields()) {
            if (!isValidOption(field)) {
                continue;
            }

            OptionKey<?, ?> key;
            try {
                // Static fields are read with a null receiver; a field that cannot be read is
                // skipped rather than failing the whole scan.
                key = (OptionKey<?, ?>) field.get(null);
            } catch (IllegalAccessException ignore) {
                continue;
            }

            boolean deprecated = field.getAnnotation(Deprecated.class) != null;

            Feature flagInfo = field.getAnnotation(Feature.class);
            // Fields without a Feature annotation default to AGENT.
            FlagFeature feature = flagInfo != null ? flagInfo.feature() : FlagFeature.AGENT;
            OptionDescriptor descriptor = new OptionDescriptor(key, deprecated, feature);

            result.add(descriptor);
        }

        return result;
    }

    private static boolean isValidOption(Field field) {
        int modifiers = field.getModifiers();

        // All four checks matter: a non-static field would make get(null) throw, and the type
        // check keeps the cast to OptionKey from failing.
        return Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)
                && OptionKey.class.isAssignableFrom(field.getType());
    }
}
