/*
 * JVM entry point for the RASP startup path, run at most once per JVM. premain finds the agent jar
 * and its directory and loads agent properties. It then builds the startup services, which every
 * later step shares, and opens internal JDK packages to the agent's module. Next it adds the
 * trampolines jar and records the instance identity when a controller configuration exists.
 * Finally it initializes capabilities and starts core main with the JVM-supplied args. Loading
 * after JVM startup through agentmain is refused.
 */
package oceanic;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.concurrent.atomic.AtomicBoolean;

import oceanic.configuration.Configuration;
import oceanic.configuration.ControllerConfiguration;
import oceanic.properties.AgentPropertiesImpl;
import oceanic.properties.PropertiesLoader;
import oceanic.startup.RaspStartupServices;
import oceanic.startup.RaspStartupSteps;
import oceanic.startup.StartupSteps;
import oceanic.utils.FilePathUtils;
import oceanic.utils.ModuleUtils;

public final class Container {

    /**
     * Guards premain so a repeated call returns at once instead of building a second set of
     * startup services.
     */
    private final static AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Stays null when the startup services carry no controller configuration.
     */
    private static ControllerConfiguration.InstanceIdentityConfiguration instanceIdentity;

    /**
     * Called by JVM
     *
     * @param args passed on to the core startup
     * @param inst provided by JVM
     */
    public static void premain(String args, Instrumentation inst) {
        // getAndSet tests and marks the flag in one atomic step, so of two racing calls only one
        // goes on.
        if (initialized.getAndSet(true)) {
            return;
        }

        final File agentJar = Configuration.getAgentJarLocation(Container.class);
        final String agentHome = FilePathUtils.normalize(agentJar.getParentFile());

        AgentPropertiesImpl agentProperties = PropertiesLoader.load();

        // Every later step reads its logger and configuration from these services, so they must
        // exist before anything below runs.
        final RaspStartupServices startupServices = RaspStartupSteps.initializeStartUpServices(inst, agentHome, agentJar, agentProperties);

        addRequiredOpens(inst, startupServices);

        StartupSteps.addTrampolinesJar(inst, agentHome, startupServices);

        ControllerConfiguration controllerConfiguration = startupServices.getControllerConfiguration();
        if (controllerConfiguration != null) {
            instanceIdentity = controllerConfiguration.getInstanceIdentityConfiguration();
        }

        RaspStartupSteps.initCapabilities(startupServices, agentProperties);
        RaspStartupSteps.startCoreMain(args, startupServices, new File(agentHome));
    }

    /**
     * Called by JVM
     * @param args ignored
     * @param inst provided by JVM
     */
    public static void agentmain(String args, Instrumentation inst) throws Exception {
        // Dynamic attach is unsupported: this always throws, with the message that the agent must
        // be loaded at JVM startup.
        throw new UnsupportedOperationException(Messages.UNSUPPORTED_STARTUP_ORDER_EXCEPTION);
    }

    private static void addRequiredOpens(Instrumentation inst,
                                         RaspStartupServices startupServices) {
        // On JVMs without a module system no packages need opening, so the step is skipped.
        if (!ModuleUtils.HAS_MODULE_SYSTEM) return;

        try {
            Object oceanicModule = ModuleUtils.getModuleForClass(Container.class);

            ModuleUtils.addOpensToModule(inst, ModuleUtils.getModule("java.base"), oceanicModule,
                "sun.net.www.protocol.https",
                "sun.net.www.protocol.http");

            ModuleUtils.addOpensToModule(inst, ModuleUtils.getModule("java.management"), oceanicModule,
                "sun.management");
        } catch (Exception e) {
            // Any failure while opening packages is logged and then passed to bootErrorAndHalt, so
            // startup does not go on without the required access.
            startupServices.getLogger().severe(e);
            StartupSteps.bootErrorAndHalt(startupServices.getLogger(), Messages.failedToInitializeModuleSystem(e));
        }
    }
}
