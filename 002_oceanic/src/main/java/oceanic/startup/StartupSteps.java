/*
 * Shared boot helpers: checking the agent home, building class loader URLs for core.jar,
 * publishing the capability map, calling the core's startAgent by reflection, adding the
 * trampolines jar to the bootstrap search path, and stopping the process on fatal errors. Both
 * error helpers log as severe and then call Runtime.halt(1), which ends the JVM at once without
 * running shutdown hooks, so callers treat them as never returning.
 */
package oceanic.startup;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.jar.JarFile;

import oceanic.Messages;
import oceanic.ai.CapabilityContainer;
import oceanic.configuration.Configuration;
import oceanic.configuration.JreConfiguration;
import oceanic.logger.Logger;

public final class StartupSteps {
    private StartupSteps() { }

    public static void verifyAgentHome(String agentHome, String valvirelJarFileName, Logger logger)
    {
        // Anything other than a regular file, such as a missing path or a directory, halts
        // startup.
        File valvirelFile = new File(agentHome, valvirelJarFileName);
        if (!valvirelFile.isFile()) {
            bootErrorAndHalt(logger, "Could not find " + valvirelJarFileName + " in " + agentHome);
        }
    }

    /**
     * On Java 11 this returns three URLs: the Java8plus folder inside core.jar, then the Java9plus
     * folder, then core.jar itself. Because URLClassLoader searches in list order, a class present
     * in both version folders is taken from Java8plus.
     */
    public static URL[] getClassLoaderURLs(File coreJarFile) throws MalformedURLException {
        final ArrayList<URL> urls = new ArrayList<>(5);

        if (JreConfiguration.isJava8Plus()) {
            urls.add(getJavaVersionSpecificURLInCoreJar(coreJarFile, "Java8plus"));
        }
        if (JreConfiguration.isJava9Plus()) {
            urls.add(getJavaVersionSpecificURLInCoreJar(coreJarFile, "Java9plus"));
        }
        urls.add(coreJarFile.toURL());

        return urls.toArray(new URL[0]);
    }

    private static URL getJavaVersionSpecificURLInCoreJar(File coreJarFile, String versionSpecificFolder) throws MalformedURLException {
        // Builds a URL like jar:file:/agent/core.jar!/Java9plus/; the trailing slash makes
        // URLClassLoader treat the entry as a directory base.
        return new URL("jar:" + coreJarFile.toURI().toURL().toString() + "!/" + versionSpecificFolder + "/");
    }

    public static void publishCapabilities(Map<String, Object> capabilities) {
        CapabilityContainer.setCapabilities(capabilities);
    }

    public static ClassLoader getCoreClassloaderParent() {
        return CapabilityContainer.class.getClassLoader();
    }

    public static void bootErrorAndHalt(Logger logger, String message) {
        logger.severe(message);
        Runtime.getRuntime().halt(1);
    }

    public static void bootErrorAndHalt(Logger logger, Throwable error) {
        logger.severe(error);
        Runtime.getRuntime().halt(1);
    }

    public static void logAgentTitleVersionVendor(final Logger logger, final Map<String, String> manifest) {
        Configuration.logAgentTitleVersionVendor(logger, manifest);
    }

    /**
     * getDeclaredMethod finds only startAgent(Instrumentation, File, Map) declared on this class
     * itself, not inherited ones, and setAccessible allows it to be non-public.
     */
    public static void invokeStartAgent(final Class<?> valvirelMainClass, final Instrumentation inst, final File agentHome, Map<String, String> agentProperties) throws Exception {
        final Method mainMethod = valvirelMainClass.getDeclaredMethod("startAgent", Instrumentation.class, File.class, Map.class);
        mainMethod.setAccessible(true);
        mainMethod.invoke(null, inst, agentHome, agentProperties); // static method, so no instance
    }

    /**
     * Makes the classes in core-t.jar visible through the bootstrap loader. A missing or
     * unreadable jar halts startup, and the Error thrown after the halt only satisfies definite
     * assignment of trampolineJar.
     */
    public static void addTrampolinesJar(final Instrumentation inst, final String agentHome, final StartupServices startupServices)
        throws Error
    {
        final File trampolinesFile = new File(agentHome, "core-t.jar");
        final JarFile trampolineJar;
        try {
            trampolineJar = new JarFile(trampolinesFile);
        } catch (final IOException e) {
            bootErrorAndHalt(startupServices.getLogger(), Messages.failedToLoadTrampolines(trampolinesFile, e));
            throw new Error(Messages.UNSUPPORTED_STARTUP_ORDER_EXCEPTION);
        }
        inst.appendToBootstrapClassLoaderSearch(trampolineJar);
    }
}
