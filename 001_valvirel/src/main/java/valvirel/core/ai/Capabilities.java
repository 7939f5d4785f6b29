/*
 * Declares the fixed set of capability keys and groups them into lists that
 * ReflectiveAgentInterfaceSpi.getSpi walks when resolving a provider's instances. Each key pairs
 * an id string with the interface a provider must return. Required keys are reported through
 * BuiltInSelfTest.REFLECTION when missing, and optional ones resolve to null.
 */
package valvirel.core.ai;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import valvirel.core.ai.apip.ApiDiscoveryCallback;
import valvirel.core.ai.apip.ApiDiscoveryRequestStatus;
import valvirel.core.ai.configuration.AgentIdentity;
import valvirel.core.ai.configuration.RuleConfigurationFile;
import valvirel.core.ai.logging.Logging;
import valvirel.core.ai.logging.cef.CefEventListener;
import valvirel.core.ai.privileges.AgentPrivilegedContext;

public final class Capabilities
{

	/**
	 * Throws even when reached by reflection, so the class serves only as a holder of constants.
	 */
	private Capabilities()
	{
		throw new UnsupportedOperationException();
	}

	public static final Capability<Logging> CONSOLE_LOGGING = Capability.required(
		"console.logging",
		Logging.class );

	public static final Capability<int[][]> ARMR_SUPPORTED_VERSIONS = Capability.required(
		"armr.supportedArmrVersions",
		int[][].class );

	public static final Capability<CefEventListener> COMMON_EVENTS = Capability.required(
		"events.common",
		CefEventListener.class );

	public static final Capability<ApiDiscoveryCallback> APIP_API_DISCOVERY_CALLBACK = Capability.optional(
		"apip.discovery.callback",
		ApiDiscoveryCallback.class );

	public static final Capability<ApiDiscoveryRequestStatus> APIP_API_DISCOVERY_REQUEST_STATUS = Capability.optional(
		"apip.discovery.request",
		ApiDiscoveryRequestStatus.class );

	public static final Capability<RuleConfigurationFile> RULE_CONFIGURATION_FILE = Capability.optional(
		"configuration.ruleFile",
		RuleConfigurationFile.class );

	public static final Capability<Long> AGENT_BOOT_TIMESTAMP = Capability.optional(
		"configuration.agentBootTimestamp",
		Long.class );

	public static final Capability<AgentIdentity> AGENT_IDENTITY = Capability.optional(
		"configuration.agentIdentity",
		AgentIdentity.class );

	public static final Capability<AgentPrivilegedContext> AGENT_PRIVILEGED_CONTEXT = Capability.optional(
		"privileges.agentPrivilegedContext",
		AgentPrivilegedContext.class );

	public static final Capability<MetricsReporter> METRICS_REPORTER = Capability.required(
		"metrics.reporter",
		MetricsReporter.class );

	/**
	 * A new constant must also be added here, or the reflective SPI never resolves it and
	 * getCapability returns null for it.
	 */
	public static final List<Capability<?>> ALL_CAPABILITIES = Collections.unmodifiableList( Arrays.<Capability<?>> asList(
		CONSOLE_LOGGING,
		ARMR_SUPPORTED_VERSIONS,
		COMMON_EVENTS,
		APIP_API_DISCOVERY_CALLBACK,
		APIP_API_DISCOVERY_REQUEST_STATUS,
		RULE_CONFIGURATION_FILE,
		AGENT_BOOT_TIMESTAMP,
		AGENT_IDENTITY,
		AGENT_PRIVILEGED_CONTEXT,
		METRICS_REPORTER ) );

	/**
	 * This five-entry subset is used by getOceanicIastAgentSpi. It leaves out the ARMR versions,
	 * APIP, rule file and privileged context capabilities, so under that provider they resolve to
	 * null.
	 */
	public static final List<Capability<?>> ALL_IAST_CAPABILITIES = Collections.unmodifiableList( Arrays.<Capability<?>> asList(
		CONSOLE_LOGGING,
		COMMON_EVENTS,
		AGENT_BOOT_TIMESTAMP,
		AGENT_IDENTITY,
		METRICS_REPORTER ) );

}
