package valvirel.core;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.Map;

import valvirel.core.agent.AgentInitializationSteps;
import valvirel.core.agent.RaspInitialization;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.OceanicJarAgentConfig;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.ai.AgentInterface;
import valvirel.core.ai.ReflectiveAgentInterfaceSpi;
import valvirel.otel.TelemetryInitialization;

/**
 * The core's start: the agent jar loads this class from core.jar and calls {@link #startAgent}
 * (oceanic.startup.StartupSteps.invokeStartAgent) with the properties it exports. A failure is
 * thrown back to the agent jar, which reports it and halts.
 */
public final class Main {
    private Main() {
    }

    public static void startAgent(final Instrumentation instrumentation, final File agentHome,
            final Map<String, String> properties) throws Exception {
        // The IAST agent jar publishes the IAST capabilities only, and names its findings server.
        final boolean iast = isSet(properties, OceanicJarAgentConfig.IAST_FINDINGS_URL.getShortKey());
        AgentInterface.setSpi(iast ? ReflectiveAgentInterfaceSpi.getOceanicIastAgentSpi()
                : ReflectiveAgentInterfaceSpi.getOceanicAgentSpi());
        // the options report unknown names and print themselves (PrintFlagsFinal) on the agent's console
        AgentInitializationSteps.setUpConsoleLogging();
        final AgentOptions options = AgentInitializationSteps.getAgentOptions(properties, OptionSource.AGENT_STARTUP_OPTIONS);
        TelemetryInitialization.initializeTelemetry(options, iast ? "iast" : "rasp");
        RaspInitialization.start(instrumentation, agentHome, options);
    }

    private static boolean isSet(final Map<String, String> properties, final String option) {
        for (OptionSource source : OptionSource.AGENT_STARTUP_OPTIONS) {
            if (properties.get(source.fullAttributeName(option)) != null) {
                return true;
            }
        }
        return false;
    }
}
