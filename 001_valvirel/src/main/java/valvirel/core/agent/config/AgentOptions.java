package valvirel.core.agent.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.Messages;
import valvirel.core.config.FlagFeature;
import valvirel.core.config.OptionsTableBuffer;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.logging.ConsoleLogging;

/**
 * The agent's options: one value for every discovered option key, taken from the exported agent properties
 * (for the required sources) or else its default.
 */
public final class AgentOptions {
    private final Collection<OptionDescriptor> descriptors;
    private final Map<OptionKey<?, ?>, OptionValue<?>> values;

    private AgentOptions(Collection<OptionDescriptor> descriptors, Map<OptionKey<?, ?>, OptionValue<?>> values) {
        this.descriptors = descriptors;
        this.values = values;
    }

    /**
     * @param descriptors     the options that exist
     * @param args            the agent properties, by full property name (e.g. {@code oceanic.log.file})
     * @param requiredSources the sources whose properties are read; a later source overrides an earlier one
     * @return the parsed options; unrecognized, deprecated and double-quoted flags are reported on the console
     */
    public static AgentOptions create(Collection<OptionDescriptor> descriptors, Map<String, String> args,
                                      EnumSet<OptionSource> requiredSources) {
        ConsoleLogging console = ConsoleLogger.getInstance();
        Map<OptionKey<?, ?>, OptionValue<?>> values = new HashMap<>();
        for (OptionDescriptor descriptor : descriptors) {
            values.put(descriptor.getOptionKey(), descriptor.getOptionKey().createDefaultValue());
        }

        for (OptionSource source : requiredSources) {
            for (Map.Entry<String, String> arg : args.entrySet()) {
                String name = arg.getKey();
                String text = arg.getValue();
                if (!source.isAgentOption(name)) {
                    continue;
                }
                OptionDescriptor descriptor = find(descriptors, source, name);
                if (descriptor == null) {
                    console.warning(Messages.unrecognizedFlag(name, text));
                    continue;
                }
                if (descriptor.isDeprecated()) {
                    console.warning(Messages.deprecatedFlag(name, text));
                }
                if (text.indexOf('"') >= 0) {
                    console.warning(Messages.doubleQuotedFlag(name + "=" + text));
                }
                values.put(descriptor.getOptionKey(), descriptor.getOptionKey().parse(source, text));
            }
        }

        AgentOptions options = new AgentOptions(descriptors, values);
        if (options.get(OceanicJarAgentConfig.PRINT_FLAGS_FINAL).getValue()) {
            options.printFlags();
        }
        return options;
    }

    private static OptionDescriptor find(Collection<OptionDescriptor> descriptors, OptionSource source, String name) {
        for (OptionDescriptor descriptor : descriptors) {
            if (source.fullAttributeName(descriptor.getOptionKey().getShortKey()).equals(name)) {
                return descriptor;
            }
        }
        return null;
    }

    /**
     * @return the value of the option; its default if the key was not among the discovered options
     */
    @SuppressWarnings("unchecked")
    public <T, V extends OptionValue<T>> V get(OptionKey<T, V> key) {
        OptionValue<?> value = values.get(key);
        return value != null ? (V) value : key.createDefaultValue();
    }

    /**
     * Prints every option with its final value and source, one table per feature.
     */
    void printFlags() {
        for (FlagFeature feature : FlagFeature.values()) {
            List<OptionDescriptor> featureDescriptors = new ArrayList<>();
            for (OptionDescriptor descriptor : descriptors) {
                if (descriptor.getFeature() == feature) {
                    featureDescriptors.add(descriptor);
                }
            }
            if (featureDescriptors.isEmpty()) {
                continue;
            }
            OptionsTableBuffer table = new OptionsTableBuffer(feature + " Flags");
            for (OptionDescriptor descriptor : featureDescriptors) {
                OptionKey<?, ?> key = descriptor.getOptionKey();
                OptionValue<?> value = get(key);
                table.addOptionTableInfo(key.getShortKey(), value.toString(),
                        "{" + key.getTypeLabel() + ", " + value.getSource() + "}");
            }
            table.logInfo();
        }
    }
}
