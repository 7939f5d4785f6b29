/*
 * JVM entry point for the IAST startup path, guarded so it runs at most once per JVM. It follows
 * the same sequence as Container: locate the agent jar and home, load properties, build startup
 * services, add the trampolines jar, initialize capabilities and start core main. It has no
 * module-opens step, records no instance identity and does not pass args on. Attaching after
 * startup is refused.
 */
package oceanic;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.concurrent.atomic.AtomicBoolean;

import oceanic.configuration.Configuration;
import oceanic.iast.startup.IastStartupServices;
import oceanic.iast.startup.IastStartupSteps;
import oceanic.properties.AgentPropertiesImpl;
import oceanic.properties.PropertiesLoader;
import oceanic.startup.StartupSteps;
import oceanic.utils.FilePathUtils;

public final class IastContainer {

    private final static AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Called by JVM
     *
     * @param args ignored
     * @param inst provided by JVM
     */
    public static void premain(String args, Instrumentation inst) {
        // Atomic test-and-set: a repeated or concurrent premain call returns without building a
        // second set of startup services.
        if (initialized.getAndSet(true)) {
            return;
        }

        final File agentJar = Configuration.getAgentJarLocation(IastContainer.class);
        final String agentHome = FilePathUtils.normalize(agentJar.getParentFile());

        AgentPropertiesImpl agentProperties = PropertiesLoader.load();

        final IastStartupServices startupServices = IastStartupSteps.initializeStartUpServices(inst, agentHome, agentJar, agentProperties);

        StartupSteps.addTrampolinesJar(inst, agentHome, startupServices);

        // Unlike the RASP path, capabilities here are initialized from the services alone, without
        // the agent properties.
        IastStartupSteps.initCapabilities(startupServices);
        IastStartupSteps.startCoreMain(startupServices, new File(agentHome));
    }

    /**
     * Called by JVM
     * @param args ignored
     * @param inst provided by JVM
     */
    public static void agentmain(String args, Instrumentation inst) throws Exception {
        // Always throws, because this agent must be loaded at JVM startup.
        throw new UnsupportedOperationException(Messages.UNSUPPORTED_STARTUP_ORDER_EXCEPTION);
    }
}
