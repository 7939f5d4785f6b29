package valvirel.core.agent.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import valvirel.core.config.FlagFeature;

class OptionKeyTest {

    private static OptionDescriptor descriptorOf(OptionKey<?, ?> key) {
        for (OptionDescriptor descriptor : OptionDescriptor.discoverConstants(UserOptionsAgentConfig.class)) {
            if (descriptor.getOptionKey() == key) {
                return descriptor;
            }
        }
        throw new AssertionError(key + " not discovered");
    }

    @Test
    void discoveredOptionsCarryTheirFeatureAndDeprecation() {
        assertEquals(FlagFeature.TAINTING, descriptorOf(UserOptionsAgentConfig.MAX_TAINT_DATA_LENGTH).getFeature());
        assertEquals(FlagFeature.AGENT, descriptorOf(UserOptionsAgentConfig.IGNORE_FATAL_JVM_BUGS).getFeature());
        assertTrue(descriptorOf(UserOptionsAgentConfig.LOG_MODE).isDeprecated());
    }

    @Test
    void valuesAreParsedByTypeAndKeepTheirSource() {
        FixedOptionValue<Integer> hex = UserOptionsAgentConfig.MAX_TAINT_DATA_LENGTH.parse(OptionSource.OCEANIC, "0x10");
        assertEquals(16, hex.getValue());
        assertEquals("oceanic.MaxTaintDataLength", hex.getFullPropertyName());

        assertEquals(true, UserOptionsAgentConfig.IGNORE_FATAL_JVM_BUGS.parse(OptionSource.OCEANIC, "TRUE").getValue());
        assertArrayEquals(new String[] {"java.sql", "a,b"},
                UserOptionsAgentConfig.DISABLE_MODULES.parse(OptionSource.OCEANIC, " java.sql ,a\\,b,, ").getValue());
        assertEquals(OptionSource.DEFAULT, UserOptionsAgentConfig.LOG_FILE.createDefaultValue().getSource());
    }

    @Test
    void malformedValueFallsBackToTheDefaultOrToNullWhenNullable() {
        FixedOptionValue<Integer> malformed = UserOptionsAgentConfig.MAX_TAINT_DATA_LENGTH.parse(OptionSource.WARATEK_PROPERTY, "4k");
        assertEquals(4096, malformed.getValue());
        assertEquals("com.waratek.MaxTaintDataLength", malformed.getFullPropertyName());
        assertEquals(false, UserOptionsAgentConfig.IGNORE_FATAL_JVM_BUGS.parse(OptionSource.OCEANIC, "yes").getValue());

        FixedNullableOptionValue<Integer> nullable = UserOptionsAgentConfig.NULLABLE_LOG_FILE_MAXINDEX.parse(OptionSource.OCEANIC, "x");
        assertNull(nullable.getValue());
        assertEquals(1, nullable.getDefaultValue());
    }
}
