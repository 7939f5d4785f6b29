package oceanic.iast.startup;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import oceanic.Messages;
import oceanic.configuration.Configuration;
import oceanic.configuration.ConfigurationException;
import oceanic.configuration.SimpleAgentIdentity;
import oceanic.iast.events.CefEventFormatter;
import oceanic.iast.events.EventUploader;
import oceanic.iast.events.IastEvents;
import oceanic.iast.events.IastFileEventLogger;
import oceanic.iast.events.queue.BoundedEventQueue;
import oceanic.logger.AgentLogger;
import oceanic.logger.Logger;
import oceanic.metrics.DefaultMetricsReporter;
import oceanic.portal.AgentNamer;
import oceanic.privileges.SimplePrivilegedContext;
import oceanic.properties.AgentProperties;
import oceanic.properties.AgentProperty;
import oceanic.properties.Algorithm;
import oceanic.properties.Encryption;
import oceanic.startup.RaspStartupSteps;
import oceanic.startup.StartupSteps;
import oceanic.utils.ManifestUtils;
import oceanic.utils.VMManagementHelper;

/**
 * The start of the IAST agent ({@code oceanic.IastContainer}): no controller; the core's security events go to the
 * IAST event file and, in batches, to the findings server.
 */
public final class IastStartupSteps {
    private IastStartupSteps() { }

    private static final String DEFAULT_EVENTS_FILE = "iast-events.log";

    // The upload queue: at most MAX_EVENT_COUNT events of MAX_TOTAL_SIZE characters wait for upload; a batch is sent
    // once MIN_BATCH_EVENT_COUNT events or MIN_BATCH_SIZE characters are queued, or MAX_BUFFERING_TIME_MS after the first.
    private static final int MAX_EVENT_COUNT = 10000;
    private static final long MAX_TOTAL_SIZE = 16L * 1024 * 1024;
    private static final int MIN_BATCH_EVENT_COUNT = 100;
    private static final int MIN_BATCH_SIZE = 64 * 1024;
    private static final long MAX_BUFFERING_TIME_MS = 5000;
    private static final int MAX_BATCH_EVENT_COUNT = 1000;
    private static final long MAX_BATCH_SIZE = 1024 * 1024;

    // A failed upload is retried after about RETRY_BASE_MS, then after growing delays of at most MAX_RETRY_MS.
    private static final int RETRY_BASE_MS = 1000;
    private static final int MAX_RETRY_MS = 60000;

    public static IastStartupServices initializeStartUpServices(final Instrumentation inst, final String agentHome, final File agentJar, final AgentProperties agentProperties) {
        final VMManagementHelper.PidResult pidResult = VMManagementHelper.getPidResult();
        final Logger logger = AgentLogger.createDefault(agentProperties, pidResult.getPid());
        if (pidResult.hasError()) {
            logger.warning(Messages.warnFailedToGetPid(pidResult.getError(), pidResult.getPid()));
        }
        Configuration.init(logger, agentProperties, pidResult.getPid());
        Configuration.logBootInfo(logger, agentProperties);

        logger.config(Messages.startingProduct());
        StartupSteps.verifyAgentHome(agentHome, Configuration.CORE_JAR_FILENAME, logger);

        Map<String, String> manifest = null;
        IastFileEventLogger fileEventLogger = null;
        BoundedEventQueue uploadQueue = null;
        EventUploader eventUploader = null;
        try {
            manifest = ManifestUtils.getManifest(new File(agentHome, Configuration.CORE_JAR_FILENAME));

            final File eventsFile = new File(agentProperties.isSpecifiedByUser(AgentProperty.IAST_EVENTS_FILE)
                ? agentProperties.getValue(AgentProperty.IAST_EVENTS_FILE) : DEFAULT_EVENTS_FILE);
            logger.config("IAST events file: " + eventsFile.getAbsolutePath());
            fileEventLogger = IastFileEventLogger.open(eventsFile, new CefEventFormatter(), logger);

            uploadQueue = (BoundedEventQueue) BoundedEventQueue.make(MAX_EVENT_COUNT, MAX_TOTAL_SIZE, MIN_BATCH_EVENT_COUNT,
                MIN_BATCH_SIZE, MAX_BUFFERING_TIME_MS, MAX_BATCH_EVENT_COUNT, MAX_BATCH_SIZE, logger);
            eventUploader = startEventUploader(logger, agentProperties, uploadQueue);
        } catch (final IOException | ConfigurationException e) {
            StartupSteps.bootErrorAndHalt(logger, e);
        }

        return new IastStartupServices(
            logger,
            inst,
            agentProperties,
            new SimpleAgentIdentity(AgentNamer.makeAgentName(agentProperties)),
            new SimplePrivilegedContext(),
            manifest,
            agentJar.getName(),
            new IastEvents(fileEventLogger, uploadQueue),
            fileEventLogger,
            eventUploader);
    }

    // Posts the queued events to IastFindingsUrl as IastUserName with IastToken (may be ENC(...)), for IastOrgId.
    private static EventUploader startEventUploader(final Logger logger, final AgentProperties properties, final BoundedEventQueue uploadQueue)
        throws IOException, ConfigurationException {
        for (final AgentProperty required : new AgentProperty[] {
            AgentProperty.IAST_FINDINGS_URL, AgentProperty.IAST_USERNAME, AgentProperty.IAST_TOKEN, AgentProperty.IAST_ORGANISATION_ID }) {
            if (properties.getValue(required) == null) {
                throw new ConfigurationException(Messages.notSpecifiedOption(required.key()));
            }
        }
        final Encryption encryption = Encryption.make(logger, Algorithm.fromName(properties.getValue(AgentProperty.JASYPT_ENCRYPTOR_ALGORITHM)));
        final String credentials = properties.getValue(AgentProperty.IAST_USERNAME) + ":"
            + encryption.decryptIfEncrypted(properties.getValue(AgentProperty.IAST_TOKEN));
        final String authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));

        return EventUploader.start(new URL(properties.getValue(AgentProperty.IAST_FINDINGS_URL)), authorization,
            properties.getValue(AgentProperty.IAST_ORGANISATION_ID), RETRY_BASE_MS, MAX_RETRY_MS, uploadQueue, logger);
    }

    // Registers the IAST capabilities (interfaces over the agent that the core uses) to the host agent.
    public static void initCapabilities(final IastStartupServices startupServices) {
        final Map<String, Object> capabilities = new HashMap<>();
        capabilities.put("console.logging",                  startupServices.getLogger());
        capabilities.put("events.common",                    startupServices.getEvents());
        capabilities.put("configuration.agentBootTimestamp", Configuration.AGENT_BOOT_TIME_STAMP);
        capabilities.put("configuration.agentIdentity",      startupServices.getAgentIdentity());
        capabilities.put("metrics.reporter",                 DefaultMetricsReporter.INSTANCE);

        StartupSteps.publishCapabilities(capabilities);
    }

    public static void startCoreMain(final IastStartupServices startupServices, final File agentHome) {
        final Logger logger = startupServices.getLogger();
        try {
            StartupSteps.logAgentTitleVersionVendor(logger, startupServices.getManifest());
            Runtime.getRuntime().addShutdownHook(new Thread(() -> shutdownEvents(startupServices), "IAST events shutdown"));

            final URL[] urls = StartupSteps.getClassLoaderURLs(new File(agentHome, Configuration.CORE_JAR_FILENAME));
            final Class<?> valvirelClass = new URLClassLoader(urls, StartupSteps.getCoreClassloaderParent()).loadClass("valvirel.core.Main");
            RaspStartupSteps.addHostOpens(startupServices.getInstrumentation(), logger, valvirelClass);

            StartupSteps.invokeStartAgent(valvirelClass, startupServices.getInstrumentation(), agentHome, startupServices.getProperties().export());
        } catch (final Throwable t) {
            t.printStackTrace(Configuration.getSystemErr()); // also print to stderr before halting
            StartupSteps.bootErrorAndHalt(logger, t);
        }
    }

    // At shutdown: uploads what is left in the queue and closes the event file.
    static void shutdownEvents(final IastStartupServices startupServices) {
        startupServices.getEventUploader().shutdownAndPushEvents();
        try {
            startupServices.getFileEventLogger().shutdownOutputAndRead().close();
        } catch (final IOException e) {
            startupServices.getLogger().severe(e);
        }
    }
}
