package valvirel.core.agent.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import valvirel.core.Messages;
import valvirel.core.ai.logging.Logging;
import valvirel.core.logging.ConsoleLogger;

class AgentOptionsTest {

    @Test
    void exportedAgentPropertiesBecomeOptionsAndUnknownOrDeprecatedFlagsAreReported() {
        final List<String> warnings = new ArrayList<>();
        ConsoleLogger.setRemotePeer(new Logging() {
            @Override public void severe(String details) { }
            @Override public void warning(String details) { warnings.add(details); }
            @Override public void info(String details) { }
        });
        Map<String, String> exported = new TreeMap<>();
        exported.put("com.waratek.MaxTaintDataLength", "256");
        exported.put("oceanic.MaxTaintDataLength", "512");
        exported.put("oceanic.log.file", "events.log");
        exported.put("oceanic.NoSuchFlag", "1");
        exported.put("oceanic.log.mode", "LOCAL");
        exported.put("user.dir", "/tmp");

        Collection<OptionDescriptor> descriptors = new ArrayList<>();
        descriptors.addAll(OptionDescriptor.discoverConstants(UserOptionsAgentConfig.class));
        descriptors.addAll(OptionDescriptor.discoverConstants(DebugOptionsAgentConfig.class));
        descriptors.addAll(OptionDescriptor.discoverConstants(OceanicJarAgentConfig.class));
        AgentOptions options = AgentOptions.create(descriptors, exported, OptionSource.AGENT_STARTUP_OPTIONS);

        assertEquals(512, options.get(UserOptionsAgentConfig.MAX_TAINT_DATA_LENGTH).getValue());
        assertEquals(OptionSource.OCEANIC, options.get(UserOptionsAgentConfig.MAX_TAINT_DATA_LENGTH).getSource());
        assertEquals("events.log", options.get(UserOptionsAgentConfig.LOG_FILE).getValue());
        assertEquals(OptionSource.DEFAULT, options.get(DebugOptionsAgentConfig.DEBUG_LOG).getSource());
        assertEquals(List.of(Messages.unrecognizedFlag("oceanic.NoSuchFlag", "1"),
                Messages.deprecatedFlag("oceanic.log.mode", "LOCAL")), warnings);
    }
}
