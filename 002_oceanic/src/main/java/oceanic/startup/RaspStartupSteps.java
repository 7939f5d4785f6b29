/*
 * Boots the agent in stages that share one RaspStartupServices bundle. initializeStartUpServices
 * builds the logger, encryption, configuration, ARMR version data read from core.jar's manifest,
 * and the shared event, discovery and identity objects, then packs them into that bundle.
 * initCapabilities publishes selected entries of the bundle in a map keyed by dotted names.
 * startCoreMain may start controller communication, then loads valvirel.core.Main through a
 * dedicated class loader over core.jar, opens java.base packages to Main's module and calls its
 * startAgent by reflection. initializeStartUpServices must run first because the other two take
 * its result, and fatal errors halt the JVM through StartupSteps.bootErrorAndHalt instead of
 * propagating.
 */
package oceanic.startup;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oceanic.ArmrInfo;
import oceanic.Messages;
import oceanic.MessagesWhitelabel;
import oceanic.Product;
import oceanic.apip.ApipDebugHelpers;
import oceanic.apip.DebugDiscoveryListener;
import oceanic.apip.RemoteDiscoveryListener;
import oceanic.apip.SimpleDiscoveryRequestStatus;
import oceanic.configuration.Configuration;
import oceanic.configuration.ConfigurationException;
import oceanic.configuration.ControllerConfiguration;
import oceanic.configuration.RuleConfigurationChangeNotifier;
import oceanic.configuration.SimpleAgentIdentity;
import oceanic.connectivity.SSLUtils;
import oceanic.events.EventsDispatcherConfiguration;
import oceanic.events.HostEvents;
import oceanic.logger.AgentLogger;
import oceanic.logger.Logger;
import oceanic.metrics.DefaultMetricsReporter;
import oceanic.portal.AgentNamer;
import oceanic.portal.ControllerInitializer;
import oceanic.privileges.SimplePrivilegedContext;
import oceanic.properties.AgentProperties;
import oceanic.properties.AgentProperty;
import oceanic.properties.Algorithm;
import oceanic.properties.Encryption;
import oceanic.utils.ManifestUtils;
import oceanic.utils.ModuleUtils;
import oceanic.utils.StringUtils;
import oceanic.utils.VMManagementHelper;

/**
 * Static-only class; the private constructor blocks instantiation.
 */
public final class RaspStartupSteps {
    private RaspStartupSteps() { }

    /**
     * The logger is created first, keyed by the process id, because every later step, including
     * the halting error paths, reports through it. A PID lookup error is only logged as a warning
     * together with the PID value that was returned, and startup continues.
     */
    public static RaspStartupServices initializeStartUpServices(final Instrumentation inst, final String agentHome, final File agentJar, final AgentProperties agentProperties) {
        final VMManagementHelper.PidResult pidResult = VMManagementHelper.getPidResult();
        final Logger logger = AgentLogger.createDefault(agentProperties, pidResult.getPid());
        if (pidResult.hasError()) {
            logger.warning(Messages.warnFailedToGetPid(pidResult.getError(), pidResult.getPid()));
        }

        // The encryptor is chosen by the algorithm name in the properties and is later passed to
        // the controller configuration and stored in the returned bundle.
        final Algorithm algorithm = Algorithm.fromName(agentProperties.getValue(AgentProperty.JASYPT_ENCRYPTOR_ALGORITHM));
        final Encryption encryption = Encryption.make(logger, algorithm);

        Configuration.init(logger, agentProperties, pidResult.getPid());

        Configuration.logBootInfo(logger, agentProperties);

        // Runs before createControllerConfiguration and before startCoreMain, so the relaxed SSL
        // setting, if it applies, is already installed when those steps run.
        disableSSLValidationIfNeeded(logger, agentProperties);

        logger.config(Messages.startingProduct());
        // verifyAgentHome halts when core.jar is not a regular file in the agent home, so coreJar
        // below refers to an existing file.
        StartupSteps.verifyAgentHome(agentHome, "core.jar", logger);
        final File coreJar = new File(agentHome, "core.jar");

        // Both start as null only to satisfy definite assignment; a failure in the try halts the
        // JVM, so execution continues past it only with both assigned.
        Map<String, String> manifest = null;
        int[][] manifestVersions = null;
        try {
            manifest = ManifestUtils.getManifest(coreJar);

            // Throws exception if it can't parse manifest section
            manifestVersions = loadArmrManifestVersions(manifest);
        } catch (Exception e) {
            StartupSteps.bootErrorAndHalt(logger, e);
        }
        // Missing versions or models are logged as severe but do not stop startup.
        final ArmrInfo armrInfo = ArmrInfo.make(ArmrInfo.ALL_ARMR_RULE_TYPES, manifestVersions);
        if (armrInfo.getVersions() == null || armrInfo.getModels() == null) {
            logger.severe("Unable to provide ARMR version information");
        }
        // These objects are created once and reach both the capability map and the controller
        // initializer, so both sides work on the same instances.
        final SimpleDiscoveryRequestStatus apiDiscoveryStatus = new SimpleDiscoveryRequestStatus();
        final HostEvents hostEvents = new HostEvents();
        final RuleConfigurationChangeNotifier ruleChangeNotifier = new RuleConfigurationChangeNotifier();
        final EventsDispatcherConfiguration eventsDispatcherConfiguration = new EventsDispatcherConfiguration();
        final RemoteDiscoveryListener remoteApiDiscoveryListener = RemoteDiscoveryListener.newInstance(eventsDispatcherConfiguration);

        final ControllerConfiguration controllerConfiguration;
        try {
            // Returns null when the controller is switched off; configureTelemetry and
            // startCoreMain check for that null.
            controllerConfiguration = createControllerConfiguration(logger, new File(agentHome), agentJar, agentProperties, encryption);
        } catch (final ConfigurationException e) {
            // bootErrorAndHalt does not return normally; the throw after it lets the compiler
            // treat controllerConfiguration as definitely assigned.
            StartupSteps.bootErrorAndHalt(logger, e);
            throw new Error("Unreachable code reached (critical halt failure)!"); // should never occur (halt fails)
        }
        configureTelemetry(controllerConfiguration, agentProperties);

        final SimpleAgentIdentity agentIdentity = new SimpleAgentIdentity(AgentNamer.makeAgentName(agentProperties));
        final SimplePrivilegedContext privilegedContext = new SimplePrivilegedContext();

        // Keeps only the text after the last '/': "/opt/agent/agent.jar" becomes "agent.jar", and
        // with no '/' lastIndexOf returns -1, so the whole string is kept.
        final String agentJarFilename = agentJar.toString().substring(agentJar.toString().lastIndexOf('/') + 1);
        return new RaspStartupServices(
            logger,
            inst,
            agentProperties,
            new Product(),
            apiDiscoveryStatus,
            hostEvents,
            ruleChangeNotifier,
            remoteApiDiscoveryListener,
            agentIdentity,
            privilegedContext,
            controllerConfiguration,
            eventsDispatcherConfiguration,
            armrInfo,
            manifest,
            encryption,
            agentJarFilename);
    }

    // Registers "common" services (interfaces over the core) to the host agent.
    public static void initCapabilities(final RaspStartupServices startupServices, final AgentProperties properties) {
        // Each dotted key maps to a live service object; the map is published in a single call at
        // the end.
        final Map<String, Object> capabilities = new HashMap<>();
        capabilities.put("console.logging",                startupServices.getLogger());
        capabilities.put("armr.supportedArmrVersions",     startupServices.getArmrInfo().getVersions());
        capabilities.put("events.common",                  startupServices.getHostEvents());
        // When an APIP folder is configured, a debug listener replaces the remote listener as the
        // discovery callback; otherwise the remote listener built in initializeStartUpServices is
        // used.
        final Object debugApipListener = getDebugApiDiscoveryV1Capability(properties);
        capabilities.put("apip.discovery.callback",        debugApipListener != null ? debugApipListener : startupServices.getRemoteApiDiscoveryListener());
        capabilities.put("apip.discovery.request",       startupServices.getApiDiscoveryStatus());
        capabilities.put("configuration.ruleFile",         startupServices.getRuleChangeNotifier());
        capabilities.put("configuration.agentBootTimestamp", Configuration.AGENT_BOOT_TIME_STAMP);
        capabilities.put("configuration.agentIdentity",    startupServices.getAgentIdentity());
        capabilities.put("privileges.agentPrivilegedContext", startupServices.getPrivilegedContext());
        capabilities.put("metrics.reporter",               DefaultMetricsReporter.INSTANCE);

        // The delay is parsed with Integer.parseInt, so a non-numeric value throws
        // NumberFormatException out of this method before the capabilities are published.
        final String discoveryDelay = properties.getValue(AgentProperty.APIP_DISCOVERY_DELAY);
        if (discoveryDelay != null) {
            ApipDebugHelpers.scheduleApiDiscovery(startupServices.getApiDiscoveryStatus(), Integer.parseInt(discoveryDelay));
        }

        // Publishing happens only after every entry is in the map.
        StartupSteps.publishCapabilities(capabilities);
    }

    /**
     * Returns null when the folder property is unset; otherwise a listener for the fixed file name
     * "apip.oceanic.log" inside that folder.
     */
    private static Object getDebugApiDiscoveryV1Capability(final AgentProperties properties) {
        final String apipFolder = properties.getValue(AgentProperty.APIP_FOLDER);
        return apipFolder == null ? null : new DebugDiscoveryListener(new File(apipFolder, "apip.oceanic.log"));
    }

    /**
     * Unpacks the bundle into the private overload's parameters; the argument order must match
     * that overload's signature.
     */
    public static void startCoreMain(final String args, final RaspStartupServices startupServices, final File agentHome) {
        startCoreMain(
            args,
            startupServices.getInstrumentation(),
            agentHome,
            startupServices.getHostEvents(),
            startupServices.getApiDiscoveryStatus(),
            startupServices.getRuleChangeNotifier(),
            startupServices.getRemoteApiDiscoveryListener(),
            startupServices.getAgentIdentity(),
            startupServices.getPrivilegedContext(),
            startupServices.getProperties(),
            startupServices.getControllerConfiguration(),
            startupServices.getLogger(),
            startupServices.getProduct(),
            startupServices.getArmrInfo(),
            startupServices.getManifest(),
            startupServices.getEventsDispatcherConfiguration(),
            startupServices.getEncryption(),
            startupServices.getAgentJarFilename()
        );
    }

    /**
     * Every Throwable from any step, including exceptions wrapped by the reflective startAgent
     * call, is printed to stderr and then halts the JVM.
     */
    private static void startCoreMain(final String args,
                                      final Instrumentation instrumentAPI,
                                      final File agentHome,
                                      final HostEvents hostEvents,
                                      final SimpleDiscoveryRequestStatus apiDiscoveryStatus,
                                      final RuleConfigurationChangeNotifier ruleChangeNotifier,
                                      final RemoteDiscoveryListener remoteApiDiscoveryListener,
                                      final SimpleAgentIdentity agentIdentity,
                                      final SimplePrivilegedContext privilegedContext,
                                      final AgentProperties properties,
                                      final ControllerConfiguration controllerConfiguration,
                                      final Logger logger,
                                      final Product product,
                                      final ArmrInfo armrInfo,
                                      final Map<String, String> manifest,
                                      final EventsDispatcherConfiguration eventsDispatcherConfiguration,
                                      final Encryption encryption,
                                      final String agentJarFilename) {

        try {
            StartupSteps.logAgentTitleVersionVendor(logger, manifest);
            // Skipped when createControllerConfiguration returned null; the version passed is the
            // Implementation-Version attribute of core.jar's manifest.
            if (controllerConfiguration != null) {
                ControllerInitializer.initializeCommunicationWithController(
                    product,
                    agentHome,
                    armrInfo,
                    manifest.get("Implementation-Version"),
                    args,
                    hostEvents,
                    apiDiscoveryStatus,
                    ruleChangeNotifier,
                    remoteApiDiscoveryListener,
                    agentIdentity,
                    privilegedContext,
                    controllerConfiguration,
                    logger,
                    eventsDispatcherConfiguration,
                    encryption,
                    agentJarFilename,
                    properties
                );
            }

            final File coreJarfile = new File(agentHome, "core.jar");
            // On Java 9 or later the URLs are the Java8plus folder inside core.jar, then the
            // Java9plus folder, then core.jar itself; URLClassLoader searches them in that order,
            // so a class in a version folder shadows the copy at the jar root.
            final URL[] urls = StartupSteps.getClassLoaderURLs(coreJarfile);

            // The parent is the loader of CapabilityContainer; names outside the special prefixes
            // are delegated there first, so those types resolve to the same classes this startup
            // code uses.
            final URLClassLoader coreClassLoader = new URLClassLoader(urls, StartupSteps.getCoreClassloaderParent()) {
                @Override
                public Class<?> loadClass(final String name) throws ClassNotFoundException {
                    // Routes the one-argument form through the two-argument override below,
                    // without resolving.
                    return this.loadClass(name, false);
                }

                // Packages that are always loaded from core.jar, never from the parent loader.
                private boolean isClassPresentInCoreJar(final String name) {
                    return name.startsWith("org.objectweb.");
                }

                // Compiler API packages: tried in core.jar first, then possibly in the parent loader.
                private boolean isClassPresentInCompilerJar(final String name) {
                    return name.startsWith("com.sun.source.") || name.startsWith("com.sun.tools.") ||
                        name.startsWith("javax.annotation.processing.") || name.startsWith("javax.lang.model.") ||
                        name.startsWith("javax.tools.");
                }

                @Override
                public Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
                    // Checks this loader's own cache first, because defining the same class twice
                    // in one loader throws LinkageError.
                    Class<?> clazz = super.findLoadedClass(name);
                    if (clazz == null) {
                        if (isClassPresentInCoreJar(name)) {
                            // A ClassNotFoundException here propagates; names with this prefix
                            // never fall back to the parent.
                            clazz = findClass(name);
                        } else if (isClassPresentInCompilerJar(name)) {
                            try {
                                clazz = findClass(name);
                            } catch (final ClassNotFoundException failed) {
                                // Not in core.jar: fall back to the parent loader (the JDK's compiler API).
                                clazz = super.loadClass(name, resolve);
                            }
                        } else {
                            // Every other name uses standard parent-first delegation, calling
                            // findClass below only if the parent chain fails.
                            clazz = super.loadClass(name, resolve);
                        }
                    }
                    // Resolution is requested only through the two-argument call; the one-argument
                    // override always passes false.
                    if (resolve) {
                        resolveClass(clazz);
                    }
                    return clazz;
                }

                @Override
                public Class<?> findClass(final String name) throws ClassNotFoundException {
                    // Trampoline classes are never loaded from core.jar
                    if (name.startsWith("valvirel.core.trampolines.")) {
                        throw new ClassNotFoundException(name);
                    }
                    // Trampoline names reach this method only through the default parent-first
                    // branch, so they load only from the parent chain, which ends in the bootstrap
                    // search path that StartupSteps.addTrampolinesJar extends.
                    return super.findClass(name);
                }

                // Make getResource(s) behave the same as findResource by overriding
                // getResource to call findResource instead of delegating to the parent -
                @Override
                public URL getResource(final String name) {
                    return findResource(name);
                }

                // Likewise for getResources: only this loader's URLs are searched.
                @Override
                public Enumeration<URL> getResources(final String name) throws IOException {
                    // The parent loader is never consulted for resources, so resources are looked
                    // up only in core.jar and its version folders.
                    return findResources(name);
                }
            };

            // Main and the classes it links are loaded through coreClassLoader, so the prefix
            // rules above apply to them.
            final Class<?> valvirelClass = coreClassLoader.loadClass("valvirel.core.Main");
            // Grants the java.base opens to Main's module before startAgent runs; on failure
            // addHostOpens halts.
            addHostOpens(instrumentAPI, logger, valvirelClass);

            // The exported string map is what the core receives; the rules-file path is added
            // under the property key prefixed with "oceanic.".
            final Map<String, String> coreProperties = properties.export();
            if (controllerConfiguration != null) {
                // the core loads the rules file that the controller's rules are written to
                coreProperties.put("oceanic." + AgentProperty.RULES_LOCAL.key(), controllerConfiguration.getRulesFile().getPath());
            }
            // startAgent is static and called reflectively; exceptions it throws arrive wrapped in
            // InvocationTargetException and are caught below.
            StartupSteps.invokeStartAgent(valvirelClass, instrumentAPI, agentHome, coreProperties);
        } catch (final Throwable t) {
            t.printStackTrace(Configuration.getSystemErr()); // also print to stderr before halting
            StartupSteps.bootErrorAndHalt(logger, t);
        }
    }

    /**
     * A failure to install the relaxed SSL setup is logged as severe and startup continues.
     */
    private static void disableSSLValidationIfNeeded(final Logger logger, final AgentProperties agentProperties) {
        if (shouldDisableSSLCertificateValidation(logger, agentProperties)) {
            try {
                logger.debug("DISABLING SSL VALIDATION");
                SSLUtils.disableSSLCertificateValidation();
            } catch (GeneralSecurityException error) {
                logger.severe("Error while preparing SSLSocketFactory. " + error.getMessage());
                logger.severe("Unable to disable " + AgentProperty.CONTROLLER_SSL_VALIDATION.key() + ".");
            }
        }
    }

    /**
     * With no properties set, present, secure and validation all default to true and relay
     * defaults to false, so the result is false. It becomes true only when validation is
     * explicitly set to false, the other two flags stay true and no relay is used.
     */
    private static boolean shouldDisableSSLCertificateValidation(final Logger logger, final AgentProperties properties) {
        boolean isControllerPresent = properties.getBooleanOrTrue(AgentProperty.CONTROLLER_PRESENT);
        boolean isControllerSecure = properties.getBooleanOrTrue(AgentProperty.CONTROLLER_SECURE);
        boolean shouldPerformCertificateValidation = properties.getBooleanOrTrue(AgentProperty.CONTROLLER_SSL_VALIDATION);
        boolean isRelayUsed = properties.getBooleanOrFalse(AgentProperty.CONTROLLER_RELAY);

        return isControllerPresent && isControllerSecure && !shouldPerformCertificateValidation && !isRelayUsed;
    }

    private static ControllerConfiguration createControllerConfiguration(final Logger logger, final File agentHome, final File agentJar, final AgentProperties properties, Encryption encryption)
        throws ConfigurationException {
        // An unset controller-present flag counts as present, so only an explicit false returns
        // null.
        if (!properties.getBooleanOrTrue(AgentProperty.CONTROLLER_PRESENT)) {
            return null;
        }

        // Only a warning: startup continues when the user gave neither properties file nor a
        // controller host.
        if (!properties.isSpecifiedByUser(AgentProperty.WARATEK_PROPERTIES) &&
            !properties.isSpecifiedByUser(AgentProperty.OCEANIC_PROPERTIES) &&
            !properties.isSpecifiedByUser(AgentProperty.CONTROLLER_HOST)) {
            logger.warning(Messages.notSpecifiedOption(MessagesWhitelabel.DEFAULT_FILENAME_PROPERTY.key()));
        }

        // A controller without Elasticsearch is rejected, and the caller turns this exception into
        // a halt.
        if (!properties.getBooleanOrTrue(AgentProperty.ELASTICSEARCH_PRESENT)) {
            throw new ConfigurationException(Messages.elasticSearchNotConfigured());
        }

        return ControllerConfiguration.createFromProperties(logger, agentHome, agentJar, properties, encryption);
    }

    /**
     * Opens the listed java.base packages to the module of the given class through
     * Instrumentation; any Throwable halts the JVM.
     */
    public static void addHostOpens(final Instrumentation inst, final Logger logger, final Class<?> clazz) {
        if (!ModuleUtils.HAS_MODULE_SYSTEM) {
            return; // Java 8 doesn't have a module system
        }

        try {
            final Object agentModule = ModuleUtils.getModuleForClass(clazz);
            ModuleUtils.addOpensToModule(inst, ModuleUtils.getModule("java.base"), agentModule,
                "java.lang", "java.lang.reflect", "java.net", "jdk.internal.misc", "sun.net.dns", "sun.invoke.util");

        } catch (final Throwable t) {
            StartupSteps.bootErrorAndHalt(logger, t);
        }
    }

    private static void configureTelemetry(final ControllerConfiguration controllerConfiguration, final AgentProperties agentProperties) {
        if (controllerConfiguration == null) {
            return;
        }
    }

    /**
     * Turns each entry that StringUtils.csvToList returns for the ARMR-Versions attribute into a
     * major and minor pair, so "3.10" becomes {3, 10}. Any failure, including a non-numeric part,
     * is rethrown with the same message that is logged as severe when the ARMR data is incomplete.
     */
    private static int[][] loadArmrManifestVersions(final Map<String, String> manifest) throws Exception {
        try {
            final String csvVersions = manifest.get("ARMR-Versions");
            final List<String> allVersions = StringUtils.csvToList(csvVersions);
            final int[][] numericVersions = new int[allVersions.size()][];
            for (int index = 0; index < allVersions.size(); index++) {
                // The dot is escaped as a character class because split takes a regular
                // expression, where a bare "." matches any character.
                final String[] splitVersion = allVersions.get(index).split("[.]");
                // Exactly two parts are required: "3" gives one part and "3.1.0" gives three, and
                // both are rejected.
                if (splitVersion.length != 2) {
                    throw new IllegalStateException();
                }
                numericVersions[index] = new int[2];
                numericVersions[index][0] = Integer.parseInt(splitVersion[0]);
                numericVersions[index][1] = Integer.parseInt(splitVersion[1]);
            }
            return numericVersions;
        } catch (final Exception exception) {
            throw new Exception("Unable to provide ARMR version information", exception);
        }
    }
}
