package valvirel.core.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renlera.api.core.ArmrApp;

import valvirel.core.agent.AgentInitializationSteps;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.env.FileSystem;
import valvirel.core.events.engine.EngineEvent;
import valvirel.core.events.engine.SystemEvent;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.logging.VMLog;
import valvirel.core.privileges.StandaloneContextController;
import valvirel.otel.OpenTelemetry;

/**
 * Editing the policy file while the agent runs reloads it: a reload event, then the new rules in force.
 */
class PolicyReloadTest {

    @TempDir
    File dir;

    private static String policy(String ruleName) {
        return "app(\"Shop\"):\n  requires(version: ARMR/2.12)\n  process(\"" + ruleName + "\"):\n"
                + "    execute(\"/bin/sh\")\n    protect(message: \"shell\", severity: 7)\n  endprocess\nendapp\n";
    }

    @Test
    void editedPolicyFileIsReloaded() throws Exception {
        VMLog.configureInstance("", 0, new String[0]); // as the agent does at start, with no telemetry
        OpenTelemetry.initialize(null);
        File rules = new File(dir, "rules.armr");
        Files.writeString(rules.toPath(), policy("first"));
        LinkedBlockingQueue<String> applied = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<String> reloadEvents = new LinkedBlockingQueue<>();
        SystemEventService systemEvents = new SystemEventService() {
            @Override
            public void processEngineEvent(EngineEvent event) {
                reloadEvents.add(event.getExtensions().get("msg"));
            }

            @Override
            public void processSystemEvent(SystemEvent event) {
            }
        };
        Policy policy = apps -> {
            for (ArmrApp app : apps) {
                applied.add(app.getRuleIterator().next().getRuleName().toString());
            }
            return true;
        };
        AgentOptions options = AgentInitializationSteps.getAgentOptions(Map.of("oceanic.rules.local", rules.getPath()),
                OptionSource.AGENT_STARTUP_OPTIONS);
        ArmrPolicyLoader loader = ArmrPolicyLoader.make(options.get(UserOptionsAgentConfig.POLICY_DIR), systemEvents,
                options.get(UserOptionsAgentConfig.LOCAL_POLICY_FILE_PATH), new StandaloneContextController(), policy,
                FileSystem.UNIX);
        loader.reloadAndApplyRules();
        assertEquals("first", applied.poll());
        assertEquals("New ARMR policy has been applied", reloadEvents.poll());

        new PolicyUpdaterService(loader, 1).start();
        Files.writeString(rules.toPath(), policy("second"));
        assertTrue(rules.setLastModified(rules.lastModified() + 2000));

        assertEquals("second", applied.poll(10, TimeUnit.SECONDS));
        assertEquals("New ARMR policy has been applied", reloadEvents.poll(1, TimeUnit.SECONDS));
    }
}
