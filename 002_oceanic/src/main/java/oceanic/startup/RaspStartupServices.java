/*
 * Holds the collaborators that the RASP product adds to the common agent startup services. The
 * constructor passes the shared values (logger, instrumentation, agent properties, identity,
 * privileged context, manifest and jar file name) to StartupServices and keeps the rest in final
 * fields. Each getter returns its stored reference unchanged, so one instance hands out the same
 * objects for its whole life.
 */
package oceanic.startup;

import java.lang.instrument.Instrumentation;
import java.util.Map;

import oceanic.ArmrInfo;
import oceanic.Product;
import oceanic.apip.RemoteDiscoveryListener;
import oceanic.apip.SimpleDiscoveryRequestStatus;
import oceanic.configuration.ControllerConfiguration;
import oceanic.configuration.RuleConfigurationChangeNotifier;
import oceanic.configuration.SimpleAgentIdentity;
import oceanic.events.EventsDispatcherConfiguration;
import oceanic.events.HostEvents;
import oceanic.logger.Logger;
import oceanic.privileges.SimplePrivilegedContext;
import oceanic.properties.AgentProperties;
import oceanic.properties.Encryption;

public final class RaspStartupServices extends StartupServices {

	private final Product product;
	private final SimpleDiscoveryRequestStatus apiDiscoveryStatus;

	private final HostEvents hostEvents;
	private final RuleConfigurationChangeNotifier ruleChangeNotifier;
	private final RemoteDiscoveryListener remoteApiDiscoveryListener;
	private final ControllerConfiguration controllerConfiguration;
	private final EventsDispatcherConfiguration eventsDispatcherConfiguration;
	private final ArmrInfo armrInfo;
	private final Encryption encryption;

	/**
	 * Package-private, so only code in oceanic.startup can create instances.
	 */
	RaspStartupServices(
			final Logger logger,
			final Instrumentation instrumentation,
			final AgentProperties agentProperties,
			final Product product,
			final SimpleDiscoveryRequestStatus apiDiscoveryStatus,
			final HostEvents hostEvents,
			final RuleConfigurationChangeNotifier ruleChangeNotifier,
			final RemoteDiscoveryListener remoteApiDiscoveryListener,
			final SimpleAgentIdentity agentIdentity,
			final SimplePrivilegedContext privilegedContext,
			final ControllerConfiguration controllerConfiguration,
			final EventsDispatcherConfiguration eventsDispatcherConfiguration,
			final ArmrInfo armrInfo,
			final Map<String, String> manifest,
			final Encryption encrypt,
			final String agentJarFilename) {

		// Agent identity and privileged context go only to the superclass; this class keeps no
		// copy of them.
		super(logger, instrumentation, agentProperties, agentIdentity,
		      privilegedContext, manifest, agentJarFilename);

		this.product = product;
		this.apiDiscoveryStatus = apiDiscoveryStatus;

		this.hostEvents = hostEvents;
		this.ruleChangeNotifier = ruleChangeNotifier;
		this.remoteApiDiscoveryListener = remoteApiDiscoveryListener;
		this.controllerConfiguration = controllerConfiguration;
		this.eventsDispatcherConfiguration = eventsDispatcherConfiguration;
		this.armrInfo = armrInfo;
		// The constructor parameter named encrypt is stored as the encryption field.
		this.encryption = encrypt;
	}

	public Product getProduct() { return this.product; }

	public SimpleDiscoveryRequestStatus getApiDiscoveryStatus() {

		return this.apiDiscoveryStatus;
	}

	public HostEvents getHostEvents() { return this.hostEvents; }

	public RuleConfigurationChangeNotifier getRuleChangeNotifier() {

		return this.ruleChangeNotifier;
	}

	public RemoteDiscoveryListener getRemoteApiDiscoveryListener() {

		return this.remoteApiDiscoveryListener;
	}

	public ControllerConfiguration getControllerConfiguration() {

		return this.controllerConfiguration;
	}

	public EventsDispatcherConfiguration getEventsDispatcherConfiguration() {

		return this.eventsDispatcherConfiguration;
	}

	public ArmrInfo getArmrInfo() { return this.armrInfo; }

	public Encryption getEncryption() { return this.encryption; }
}
