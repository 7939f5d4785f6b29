package oceanic.configuration;

import oceanic.ArmrInfo;
import oceanic.Product;
import oceanic.apip.SimpleDiscoveryRequestStatus;
import oceanic.events.EventsDispatcherConfiguration;
import oceanic.portal.ApplicationFingerprint;
import oceanic.portal.NodeStatusJobConfiguration;
import oceanic.portal.PollInterval;
import oceanic.portal.PortalApi;
import oceanic.portal.PortalMode;
import oceanic.portal.messages.NodeStatusResponseMessage;
import oceanic.utils.StringUtils;

/**
 * Agent configuration values that can change at runtime.
 */
public final class AgentConfiguration {
	/** Portal mode to use in the current agent session. */
	private final PortalMode portalMode;

	/** Configuration of event dispatcher. */
	private final EventsDispatcherConfiguration eventDispatcherConfiguration;
	
	/** Status of API discovery. */
	private final SimpleDiscoveryRequestStatus apiDiscoveryRequestStatus;
	
	private final NodeStatusJobConfiguration nodeStatusJobConfiguration;
	
	private final ApplicationFingerprint applicationFingerprint;
	
	private final Product product;
	
	private final ArmrInfo armrInfo;
	
	private final String valvirelVersion;
	
	private final SimpleAgentIdentity identity;
	
	/**
	 * Configures the agent.
	 * 
	 * @param apiDiscoveryRequestStatus configuration status, which indicates whether API discovery should be performed
	 * 
	 * @return agent configuration instance
	 */
	public static AgentConfiguration make(SimpleDiscoveryRequestStatus apiDiscoveryRequestStatus,
			ApplicationFingerprint applicationFingerprint,
			Product product,
			ArmrInfo armrInfo,
			String valvirelVersion,
			SimpleAgentIdentity agentIdentity,
			PortalMode portalMode,
			EventsDispatcherConfiguration eventsDispatcherConfiguration) {
		// The constructor takes portal mode first; this factory takes it second-to-last.
		return new AgentConfiguration(portalMode,
				apiDiscoveryRequestStatus,
				applicationFingerprint,
				product,
				armrInfo,
				valvirelVersion,
				agentIdentity,
				eventsDispatcherConfiguration);
	}

	/**
	 * Sets up agent configuration values based on the response of the node status call.
	 * 
	 * @param configuration agent configuration instance
	 * @param nodeStatusResponse node status response
	 */
	public static void updateConfiguration(AgentConfiguration configuration, NodeStatusResponseMessage nodeStatusResponse) {
		// The batch size is applied before the discovery flag, so listeners fired by the flag
		// already see the new batch size.
		configureAgentName(configuration, nodeStatusResponse);
		configureApiVersions(configuration, nodeStatusResponse);
		configureEventDispatcher(configuration, nodeStatusResponse);
		configureApiDiscoveryStatus(configuration, nodeStatusResponse);
		configureNodeStatusJob(configuration, nodeStatusResponse);
	}

	/**
	 * Sets up agent configuration values based on the node id received from the portal
	 * in the node status response.
	 *
	 * @param configuration agent configuration instance
	 * @param nodeId node id
	 */
	public static void updateNodeId(AgentConfiguration configuration, String nodeId) {
		// Only the API discovery status uses the node id; setting it fires the status listeners.
		configureApiDiscoveryNodeId(configuration, nodeId);
	}

	private AgentConfiguration(PortalMode portalMode,
			SimpleDiscoveryRequestStatus apiDiscoveryRequestStatus,
			ApplicationFingerprint applicationFingerprint,
			Product product,
			ArmrInfo armrInfo,
			String valvirelVersion,
			SimpleAgentIdentity identity,
			EventsDispatcherConfiguration eventsDispatcherConfiguration) {
		this.portalMode = portalMode;
		this.apiDiscoveryRequestStatus = apiDiscoveryRequestStatus;
		this.eventDispatcherConfiguration = eventsDispatcherConfiguration;
		// Created here rather than passed in, so each configuration has its own poll interval
		// state.
		nodeStatusJobConfiguration = new NodeStatusJobConfiguration();
		this.applicationFingerprint = applicationFingerprint;
		this.product = product;
		this.armrInfo = armrInfo;
		this.valvirelVersion = valvirelVersion;
		this.identity = identity;
	}

	/**
	 * Returns portal mode to use in the current agent session.
	 * 
	 * @return portal mode to use in the current agent session
	 */
	public PortalMode getPortalMode() {
		return portalMode;
	}

	/**
	 * Returns a descriptive portal label.
	 * 
	 * @return a descriptive portal label
	 */
	public String getPortalLabel() {
		return portalMode.portalLabel();
	}

	/**
	 * Returns API, which should be used to communicate with the portal.
	 * 
	 * @return API, which should be used to communicate with the portal
	 */
	public PortalApi getPortalApi() {
		return portalMode.getPortalApi();
	}

	/**
	 * Returns configuration, that controls events dispatcher.
	 * 
	 * @return configuration, that controls events dispatcher
	 */
	public EventsDispatcherConfiguration getEventDispatcherConfiguration() {
		return eventDispatcherConfiguration;
	}
	
	/**
	 * Returns true, when API discovery should be performed.
	 * 
	 * @return true, when API discovery should be performed
	 */
	public boolean shouldDiscoverApplicationAPIs() {
		// A configuration made without a discovery status never asks for discovery.
		return apiDiscoveryRequestStatus != null && apiDiscoveryRequestStatus.shouldDiscover();
	}
	
	public NodeStatusJobConfiguration getNodeStatusJobConfiguration() {
		return nodeStatusJobConfiguration;
	}
	
	public ApplicationFingerprint getApplicationFingerprint() {
		return applicationFingerprint;
	}
	
	public Product getProduct() {
		return product;
	}
	
	public ArmrInfo getArmrInfo() {
		return armrInfo;
	}
	
	public String getValvirelVersion() {
		return valvirelVersion;
	}
	
	public SimpleAgentIdentity getIdentity() {
		return identity;
	}

	private static void configureApiVersions(AgentConfiguration configuration, NodeStatusResponseMessage nodeStatusResponseMessage) {
	}

	private static void configureEventDispatcher(AgentConfiguration configuration, NodeStatusResponseMessage nodeStatusResponseMessage) {
		// A response without a batch size keeps the current one.
		if (nodeStatusResponseMessage.getEventsBatchSize() != null) {
			configuration.eventDispatcherConfiguration.setEventsBatchSize(nodeStatusResponseMessage.getEventsBatchSize());
		}
	}

	private static void configureApiDiscoveryStatus(AgentConfiguration configuration, NodeStatusResponseMessage nodeStatusResponseMessage) {
		if (configuration.apiDiscoveryRequestStatus == null) {
			return;
		}

		// Applied on every response, so a response whose trigger is off turns discovery off. The
		// listeners fire each time, even with no change.
		configuration.apiDiscoveryRequestStatus.setShouldDiscover(nodeStatusResponseMessage.isTriggerApiDiscovery());
	}

	private static void configureApiDiscoveryNodeId(AgentConfiguration configuration, String nodeId) {
		if (configuration.apiDiscoveryRequestStatus == null) {
			return;
		}

		configuration.apiDiscoveryRequestStatus.setNodeId(nodeId);
	}
	
	private static void configureAgentName(AgentConfiguration configuration, NodeStatusResponseMessage nodeStatusResponseMessage) {
		String newName = nodeStatusResponseMessage.getName();
		// A blank name keeps the current one.
		if (!StringUtils.isBlank(newName)) {
			configuration.identity.setName(newName);
		}
	}

	private static void configureNodeStatusJob(AgentConfiguration configuration, NodeStatusResponseMessage nodeStatusResponseMessage) {
		PollInterval newPollInterval = pollIntervalFor(nodeStatusResponseMessage);
		// Null means the response sets no interval, so the current one stays.
		if (newPollInterval != null) {
			configuration.nodeStatusJobConfiguration.setPollInterval(newPollInterval);
		}
	}

	/**
	 * Returns poll interval configured by the node status response.
	 * 
	 * @param nodeStatus node status response object
	 * @return configured poll interval, or null if the response does not configure one
	 */
	static PollInterval pollIntervalFor(NodeStatusResponseMessage nodeStatus) {
		// Forbidden is checked first and wins: polling drops to hourly. OK takes the interval from
		// the response; any other response changes nothing.
		if (nodeStatus.isForbidden()) {
			return PollInterval.EVERY_HOUR;
		}
		if (nodeStatus.isOK()) {
			return PollInterval.valueOf(nodeStatus.getPollInterval());
		}
		return null;
	}
}
