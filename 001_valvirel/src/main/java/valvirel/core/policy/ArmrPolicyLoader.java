/*
 * Loads ARMR applications from the policy sources resolved from agent options, passes them to a
 * Policy, and reports the outcome as engine events. A reload reads every source inside a
 * privileged context. Each syntax-level read failure is reported as a SYNTAX_ERROR event and
 * reading is retried; any other failure is wrapped in PolicyLoadException. The collected apps are
 * then applied, and a RELOAD_RULES summary is sent whose message depends on whether the policy
 * reports rules in force. refreshRules is the watcher entry point and turns every failure into log
 * warnings.
 */
package valvirel.core.policy;

import renlera.api.core.ArmrApp;
import renlera.java.InvalidArmrAppException;
import renlera.java.InvalidArmrSyntaxError;
import renlera.java.parser.ArmrSourceArmrAppReader;
import renlera.java.parser.MultiArmrAppReader;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import valvirel.core.agent.AgentInitializationSteps;
import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.env.FileSystem;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.engine.EngineEvent;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.privileges.PrivilegedContextController;

/**
 * ArmrPolicyLoader reads the ARMR applications from the configured policy sources
 * and hands them to the {@link Policy} to be applied.
 */
public final class ArmrPolicyLoader implements PolicyUpdaterService.RuleWatcher {

    private static final String NO_RULES_MESSAGE = "No ARMR policy is in effect";
    private static final String NEW_RULES_MESSAGE = "New ARMR policy has been applied";
    private static final String MISSING_FILENAME = "";

    private final PolicyConfiguration policyConfiguration;
    private final ArmrSourceProvider sourceProvider;
    private final SystemEventService systemEventService;
    private final PrivilegedContextController privilegedContextController;
    private final Policy policy;

    /**
     * Resolves the policy file and directory from the two options, passing
     * AgentInitializationSteps.USER_DIR and the event service as well, before building the loader.
     */
    public static ArmrPolicyLoader make(final FixedOptionValue<String> policyFilePathOption,
                                        final SystemEventService eventService,
                                        final FixedOptionValue<String> policyDirOption,
                                        final PrivilegedContextController privilegedContextController,
                                        final Policy policy,
                                        final FileSystem fileSystem) {
        return new ArmrPolicyLoader(
                PolicyConfiguration.resolveAgentConfiguration(eventService, policyFilePathOption,
                        AgentInitializationSteps.USER_DIR, policyDirOption),
                eventService,
                privilegedContextController,
                policy,
                fileSystem
        );
    }


    ArmrPolicyLoader(final PolicyConfiguration policyConfiguration,
                     final SystemEventService systemEventService,
                     final PrivilegedContextController privilegedContextController,
                     final Policy policy,
                     final FileSystem fileSystem) {
        this.policyConfiguration = policyConfiguration;
        this.systemEventService = systemEventService;
        this.privilegedContextController = privilegedContextController;
        this.policy = policy;
        // The source provider is created once here and reused for every later reload, sharing the
        // same configuration, event service and file system.
        sourceProvider = new ArmrSourceProvider(ConsoleLogger.getInstance(), policyConfiguration, systemEventService, fileSystem);
    }

    @Override
    public File getPolicyFile() {
        return policyConfiguration.getPolicyFile();
    }

    @Override
    public PolicyDir getPolicyDir() {
        return policyConfiguration.getPolicyDir();
    }

    /**
     * Emits a successful, low-severity RELOAD_RULES event that carries the given text under the
     * msg extension.
     */
    private void logPolicySummary(final String message) {
        final EngineEvent event = new EngineEvent(CefEventType.RELOAD_RULES, CefSeverity.LOW);
        EngineEvent.setOutcomeSuccess(event);
        event.addExtension("msg", message);
        systemEventService.processEngineEvent(event);
    }

    /**
     * Load, apply and report run in that order. If loading throws, applyArmrApps is not called and
     * no summary is sent. Synchronized so that two reloads cannot interleave.
     */
    public synchronized void reloadAndApplyRules() throws PolicyLoadException {
        final Collection<ArmrApp> apps = loadApplications();
        final boolean rulesInForce = applyArmrApps(apps);
        reportOnRulesPolicy(rulesInForce);
    }

    /** Load the Applications from the file(s) specified by the {@code sourceProvider} inside a privileged context.
     *
     * @throws PolicyLoadException if the sources cannot be read
     */
    private Collection<ArmrApp> loadApplications() throws PolicyLoadException {
        final Collection<ArmrApp> apps = new ArrayList<>();
        // The context is ended in the finally block, so it is closed whether reading returns or
        // throws.
        privilegedContextController.startPrivilegedContext();
        try {
            appendAppsFromFiles(apps, sourceProvider);
        }
        finally {
            privilegedContextController.endPrivilegedContext();
        }
        return apps;
    }

    @Override
    public synchronized void refreshRules() {
        try {
            reloadAndApplyRules();
        } catch (Throwable e) {
            VMLog.warn(LogCategory.RULES_UPDATER_SERVICE, "Unexpected exception:");
            VMLog.warn(LogCategory.RULES_UPDATER_SERVICE, e);
        }
    }

    private void reportOnRulesPolicy(final boolean rulesInForce) {
        logPolicySummary(rulesInForce ? NEW_RULES_MESSAGE : NO_RULES_MESSAGE);
    }

    private void logInternalError() {
        // Sends a very-high-severity RELOAD_RULES event with a fixed message and no detail of the
        // failure; the caller rethrows the exception itself.
        systemEventService.processEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.VERY_HIGH, "Unexpected exception while parsing ARMR Policy.");
    }

    private boolean applyArmrApps(final Collection<ArmrApp> apps) {
        return policy.applyArmrApps(apps);
    }

    private void appendAppsFromFiles(final Collection<ArmrApp> apps,
                                     ArmrSourceProvider sourceProvider) throws PolicyLoadException {
        try {
            // getSources is called again on each reload, and all sources are read through one
            // reader whose apps are appended to the caller's list.
            apps.addAll(readArmrApps(new ArmrSourceArmrAppReader(sourceProvider.getSources())));
        } catch (final PolicyLoadException e) {
            logInternalError();
            throw e;
        }
    }

    private Collection<ArmrApp> readArmrApps(final MultiArmrAppReader<? extends BufferedReader> sourceMultiArmrAppReader) throws
            PolicyLoadException {
        // Syntax errors are reported and reading is retried; any other failure aborts loading.
        while (true) {
            try {
                // After a reported syntax failure, readApps is called again on the same reader.
                // The loop ends only when readApps returns or throws a failure of another kind.
                return sourceMultiArmrAppReader.readApps();
            }
            catch (final Throwable e) {
                if (e instanceof InvalidArmrAppException || e instanceof InvalidArmrSyntaxError) {
                    String rulesFileName = MISSING_FILENAME;
                    if (e instanceof InvalidArmrAppException) {
                        rulesFileName = ((InvalidArmrAppException) e).getFilePath().toString();
                    }
                    if (e instanceof InvalidArmrSyntaxError) {
                        rulesFileName = ((InvalidArmrSyntaxError) e).getFilePath();
                    }
                    // The file path comes from whichever of the two exception types was caught.
                    // For InvalidArmrAppException it is a path object converted with toString.
                    reportSyntaxErrorEvent(e.getMessage(), rulesFileName);
                }
                else {
                    // Any other throwable, including runtime errors, is wrapped so that callers
                    // see a single checked type.
                    throw new PolicyLoadException(e);
                }
            }
        }
    }

    private void reportSyntaxErrorEvent(final String message,
                                        final String rulesFileName) {
        // One very-high-severity SYNTAX_ERROR event is sent per failed read, carrying the parser
        // message, a fixed reason and the file path.
        final EngineEvent event = new EngineEvent(CefEventType.SYNTAX_ERROR, CefSeverity.VERY_HIGH);
        event.addExtension("msg", message);
        event.addExtension("reason", "error loading ARMR mod");
        event.addExtension("file", rulesFileName);
        systemEventService.processEngineEvent(event);
    }
}
