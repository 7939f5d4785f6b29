package valvirel.core.agent;

import java.io.IOException;

import valvirel.core.Messages;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.ai.AgentInterface;
import valvirel.core.ai.Capabilities;
import valvirel.core.ai.configuration.AgentIdentity;
import valvirel.core.ai.configuration.RuleConfigurationFile;
import valvirel.core.ai.privileges.AgentPrivilegedContext;
import valvirel.core.armr.ArmrCapabilities;
import valvirel.core.armr.ArmrCapabilitiesFactory;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.env.JarManifestHelper;
import valvirel.core.env.OSInfo;
import valvirel.core.events.AgentRemoteEventLogger;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.armr.DefaultArmrRuleEventService;
import valvirel.core.events.cef.CefEventService;
import valvirel.core.events.cef.CefExtensionValueSizeLimit;
import valvirel.core.events.cef.CefRedaction;
import valvirel.core.events.cef.CefRedactionPii;
import valvirel.core.events.cef.DefaultCefEventService;
import valvirel.core.events.cef.Extensions;
import valvirel.core.events.cef.ExtensionsRedactionCefEventService;
import valvirel.core.events.cef.MandatoryExtensionsCefEventService;
import valvirel.core.events.engine.DefaultSystemEventService;
import valvirel.core.events.engine.SystemEventService;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.policy.ArmrPolicyLoader;
import valvirel.core.policy.PolicyLoadException;
import valvirel.core.privileges.PrivilegedContextController;
import valvirel.core.privileges.StandaloneContextController;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.StringUtils;

/**
 * The steps of {@link RaspInitialization} that assemble the rule engine: the ARMR versions, the security event
 * pipeline (limits, redaction, the agent's {@code events.common} capability and the local CEF log) and the policy.
 */
final class RaspInitializationSteps {

    private static final AgentIdentity NO_IDENTITY = new AgentIdentity() {
        @Override
        public String getId() {
            return null;
        }

        @Override
        public String getName() {
            return null;
        }
    };

    private RaspInitializationSteps() {
    }

    /** @return the ARMR versions the agent jar publishes (none by the IAST agent jar, which runs no ARMR policy) */
    static ArmrCapabilities setUpArmrCapabilities() {
        final int[][] versions = AgentInterface.getCapability(Capabilities.ARMR_SUPPORTED_VERSIONS);
        return ArmrCapabilitiesFactory.from(versions == null ? new int[0][] : versions);
    }

    /**
     * @return the CEF pipeline: the mandatory extensions are added, the redacted ones removed or masked, then the
     * event is sent to the agent's events.common capability and written to the log the log options name
     */
    static CefEventService createCefEventService(final AgentOptions options, final TaintingService taintingService) {
        final String processId = OSInfo.getProcessID();
        final String domainNameHost = options.get(UserOptionsAgentConfig.DOMAIN_NAME_HOST).getValue();
        final String hostName = StringUtils.isBlank(domainNameHost) ? null : domainNameHost;
        final CefRedaction redaction = CefRedaction.create(options.get(UserOptionsAgentConfig.CEF_REDACTION).getValue());

        final CefEventService writer = new DefaultCefEventService(
                new AgentRemoteEventLogger(AgentInterface.getCapability(Capabilities.COMMON_EVENTS)),
                AgentInitializationSteps.createFileSystemLogger(options), processId, hostName, redaction);
        final CefEventService redacting = new ExtensionsRedactionCefEventService(writer, redaction,
                CefRedactionPii.create(options.get(UserOptionsAgentConfig.CEF_REDACTION_PII).getValue(),
                        taintingService));
        return new MandatoryExtensionsCefEventService(redacting,
                AgentInterface.getCapability(Capabilities.AGENT_IDENTITY, NO_IDENTITY), processId, hostName);
    }

    static SystemEventService createSystemEventService(final CefEventService eventService, final String agentLabel) {
        return new DefaultSystemEventService(eventService, agentLabel, getImplementationVersion(),
                Messages.ARMR_ENGINE_LABEL);
    }

    /**
     * @return the rule event service and the rules' event limits ({@code MaxEventsPerRule} events, then none for
     * {@code MaxEventsDelay} seconds)
     */
    static ArmrRuleServices createArmrServices(final AgentOptions options, final CefEventService eventService,
                                               final SystemEventService systemEventService) {
        final ArmrRuleEventService ruleEventService = new DefaultArmrRuleEventService(
                Extensions.RESERVED_EXTENSION_KEYS, eventService, systemEventService,
                new CefExtensionValueSizeLimit(options.get(UserOptionsAgentConfig.CEF_EXTENSION_SIZE_LIMIT)));
        return new ArmrRuleServices(ruleEventService, new ArmrRuleLimiterFactory(
                options.get(UserOptionsAgentConfig.MAX_EVENTS_PER_RULE).getValue(),
                1000L * options.get(UserOptionsAgentConfig.MAX_EVENTS_DELAY).getValue(),
                ruleEventService));
    }

    /** @return the agent jar's privileged context if it offers one, else one of the core's own */
    static PrivilegedContextController createPrivilegedContextController() {
        final AgentPrivilegedContext agentContext = AgentInterface.getCapability(Capabilities.AGENT_PRIVILEGED_CONTEXT);
        if (agentContext == null) {
            return new StandaloneContextController();
        }
        return new PrivilegedContextController() {
            @Override
            public void startPrivilegedContext() {
                agentContext.startPrivilegedContext();
            }

            @Override
            public void endPrivilegedContext() {
                agentContext.endPrivilegedContext();
            }

            @Override
            public boolean isInsidePrivilegedContext() {
                return agentContext.isInPrivilegedContext();
            }
        };
    }

    /** Puts the policy in force and reloads it whenever the agent rewrites its rules file. */
    static void loadRulesAndConfigureReload(final ArmrPolicyLoader ruleLoader) {
        if (AgentInterface.getCapability(Capabilities.ARMR_SUPPORTED_VERSIONS) == null) {
            return; // the IAST agent jar runs no ARMR policy
        }
        try {
            ruleLoader.reloadAndApplyRules();
        } catch (PolicyLoadException e) {
            ConsoleLogger.getInstance().warning("The security policy could not be loaded: " + e.getCause());
        }
        final RuleConfigurationFile ruleFile = AgentInterface.getCapability(Capabilities.RULE_CONFIGURATION_FILE);
        if (ruleFile != null) {
            ruleFile.addContentChangeListener(new Runnable() {
                @Override
                public void run() {
                    ruleLoader.refreshRules();
                }
            });
        }
    }

    private static String getImplementationVersion() {
        try {
            return JarManifestHelper.getImplementationVersion();
        } catch (IOException e) {
            return "";
        }
    }
}
