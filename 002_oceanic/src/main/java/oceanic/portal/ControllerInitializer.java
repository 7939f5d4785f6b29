/*
 * Connects the agent to its controller. The static entry point builds the agent configuration and
 * status, creates an initializer and runs registration. Registration runs in a fixed order:
 * register the node if needed and save its credentials, fetch remote properties, and block until
 * the node is assigned to an application or deleted. It then refreshes the policy, starts the node
 * status and security events daemons, and wires up API discovery. The node credentials are shared
 * state: the constructor sets them from the start-up values or the identity file, and a successful
 * registration replaces them. On a ControllerException the configured unavailable action is
 * applied, and for RETRY a daemon repeats registration every five seconds.
 */
package oceanic.portal;

import java.io.File;
import java.io.IOException;

import javax.net.ssl.SSLException;

import oceanic.ArmrInfo;
import oceanic.Messages;
import oceanic.Product;
import oceanic.apip.RemoteDiscoveryListener;
import oceanic.apip.SimpleDiscoveryRequestStatus;
import oceanic.configuration.AgentConfiguration;
import oceanic.configuration.ControllerConfiguration;
import oceanic.configuration.JreConfiguration;
import oceanic.configuration.RuleConfigurationChangeNotifier;
import oceanic.configuration.SimpleAgentIdentity;
import oceanic.connectivity.BasicAuthentication;
import oceanic.connectivity.NetworkServices;
import oceanic.connectivity.NetworkServicesMaker;
import oceanic.connectivity.aws.Tls12Utils;
import oceanic.connectivity.http.ApiConnectionTarget;
import oceanic.events.EventBufferUsage;
import oceanic.events.EventsDispatcher;
import oceanic.events.EventsDispatcherConfiguration;
import oceanic.events.HostEvents;
import oceanic.localfs.LocalPropertyFilesEditor;
import oceanic.logger.Logger;
import oceanic.portal.messages.NodeConfigResponseMessage;
import oceanic.portal.messages.NodeStatusRequestMessageFormat;
import oceanic.portal.messages.RegisterNodeRequestMessageV1;
import oceanic.portal.messages.RegisterNodeResponseMessage;
import oceanic.portal.messages.RequestMessage;
import oceanic.portal.status.AgentStatus;
import oceanic.portal.status.InternalNodeStatus;
import oceanic.portal.status.NodeStatusSynchronizer;
import oceanic.privileges.SimplePrivilegedContext;
import oceanic.properties.AgentProperties;
import oceanic.properties.Encryption;

/**
 * Only the static entry point creates instances, because the constructor is private.
 */
public class ControllerInitializer {

    /* ----- INSTANCE MEMBERS ----- */
    private final Logger logger;
    /**
     * Used as the target directory when properties fetched from the controller are applied.
     */
    private final File agentHome;

    // The heart of the agent configuration
    private final AgentConfiguration agentConfiguration;
    /**
     * Built once in the constructor from the network configuration. Its message transporter,
     * events transporter, event sender and controller target carry every exchange with the
     * controller.
     */
    private final NetworkServices networkServices;

    /**
     * May be null; configureApiDiscoveryTransportAndParameters then skips the API discovery
     * wiring.
     */
    private final RemoteDiscoveryListener remoteApiDiscoveryListener;
    /**
     * Its internal node status is updated by each node status request and read to decide
     * registration, authorization, assignment and deletion.
     */
    private final AgentStatus agentStatus;

    /**
     * Sends node status requests over the message transporter. The initial checks and the node
     * status daemon use the same instance.
     */
    private final NodeStatusSynchronizer nodeStatusSynchronizer;
    /**
     * Not final because register() replaces it. The value it holds when registerWithController
     * reaches the policy controller is what that controller, the node status job and the events
     * dispatcher receive.
     */
    private NodeCredentials nodeCredentials;

    // needed for node status and events
    private final HostEvents hostEvents;

    // needed to get Rule Bundle
    private final RuleConfigurationChangeNotifier ruleConfigurationChangeNotifier;

    // needed to save Node Credentials
    private final SimplePrivilegedContext privilegedContext;
    /**
     * Supplies the network configuration, rules file, node fingerprint, start-up credentials,
     * identity file, controller key and unavailable action.
     */
    private final ControllerConfiguration controllerConfiguration;

    /**
     * Used both to load and to save the credentials in the instance identity file.
     */
    private final Encryption encryption;
    /**
     * Updated in place with the properties returned by the controller's node configuration
     * response.
     */
    private final AgentProperties properties;

    /**
     * Wraps the single argument string in a one-element array, so the application fingerprint
     * records it as one argument.
     */
    public static void initializeCommunicationWithController(
            Product product,
            File agentHome,
            ArmrInfo armrInfo,
            String valvirelVersion,
            String args,
            HostEvents hostEvents,
            SimpleDiscoveryRequestStatus apiDiscoveryStatus,
            RuleConfigurationChangeNotifier ruleConfigurationChangeNotifier,
            RemoteDiscoveryListener remoteApiDiscoveryListener,
            SimpleAgentIdentity agentIdentity,
            SimplePrivilegedContext privilegedContext,
            ControllerConfiguration controllerConfiguration,
            Logger logger,
            EventsDispatcherConfiguration eventsDispatcherConfiguration,
            Encryption encryption,
            String agentJarFilename,
            AgentProperties properties
    ) throws ControllerException {

        initializeCommunicationWithController(product, agentHome, armrInfo, valvirelVersion, new String[]{args},
                hostEvents, apiDiscoveryStatus, ruleConfigurationChangeNotifier,
                remoteApiDiscoveryListener, agentIdentity, privilegedContext, controllerConfiguration, logger,
                eventsDispatcherConfiguration, encryption, agentJarFilename, properties);
    }

    private static void initializeCommunicationWithController(
            Product product,
            File agentHome,
            ArmrInfo armrInfo,
            String valvirelVersion,
            String[] args,
            HostEvents hostEvents,
            SimpleDiscoveryRequestStatus apiDiscoveryStatus,
            RuleConfigurationChangeNotifier ruleConfigurationChangeNotifier,
            RemoteDiscoveryListener remoteApiDiscoveryListener,
            SimpleAgentIdentity agentIdentity,
            SimplePrivilegedContext privilegedContext,
            ControllerConfiguration controllerConfiguration,
            Logger logger,
            EventsDispatcherConfiguration eventsDispatcherConfiguration,
            Encryption encryption,
            String agentJarFilename,
            AgentProperties properties) throws ControllerException {

        // Whether the network configuration uses the portal chooses between web-portal mode and
        // dedicated mode. Later messages and exceptions read the mode to word their text.
        PortalMode portalMode = controllerConfiguration.
                getNetworkConfiguration().usesPortal() ?
                PortalMode.webPortal(logger) :
                PortalMode.portalDedicated(logger);
        AgentConfiguration agentConfiguration = AgentConfiguration.make(apiDiscoveryStatus,
                new ApplicationFingerprint(args),
                product,
                armrInfo,
                valvirelVersion,
                agentIdentity,
                portalMode,
                eventsDispatcherConfiguration);
        AgentStatus agentStatus = AgentStatus.make(logger, remoteApiDiscoveryListener);
        // The TLS check only matters in portal mode, so a dedicated setup skips it.
        if (controllerConfiguration.getNetworkConfiguration().usesPortal()) {
            verifyJdkHasTlsV1_2(logger);
        }

        // Read before construction so the same action governs both the FAIL connectivity test and
        // the failure handling below.
        ControllerUnavailableAction controllerUnavailableAction =
                controllerConfiguration.getControllerUnavailableAction();
        // The constructor is outside the try, so a ControllerException thrown during construction
        // goes to the caller instead of to the unavailable action.
        final ControllerInitializer controllerInitializer = new ControllerInitializer(logger,
                agentHome,
                product,
                hostEvents,
                remoteApiDiscoveryListener,
                ruleConfigurationChangeNotifier,
                agentConfiguration,
                agentStatus,
                privilegedContext,
                controllerConfiguration,
                encryption,
                agentJarFilename,
                properties);
        try {
            controllerInitializer.registerWithController();
            // the events connection is only tested when the unavailable action is FAIL
            controllerInitializer.testEventsConnectivity(controllerUnavailableAction);
        } catch (ControllerException error) {
            // The unavailable action decides how a failure is handled. For RETRY, a daemon reruns
            // registerWithController on this same initializer every five seconds, so credentials
            // saved by a partly completed attempt are seen by the next one.
            controllerUnavailableAction.apply(logger, agentConfiguration.getPortalMode(), error);
            if (ControllerUnavailableAction.RETRY.equals(controllerUnavailableAction)) {
                new ControllerInitializerJob(logger, controllerInitializer, PollInterval.EVERY_FIVE_SECONDS).runAsDaemon();
            }
        }
    }

    /**
     * On Java 7 or older, logs whether TLS v1.2 is supported and will be enforced, or warns that it is not supported.
     */
    private static void verifyJdkHasTlsV1_2(Logger logger) {
        // The TLS v1.2 check runs only on Java 7 or older; newer runtimes skip it.
        if (JreConfiguration.isJava7Minus()) {
            if (Tls12Utils.isTls12Supported()) {
                // register the fact that the JDK is 7-, and that agent will try to enforce TLSv1.2 protocol
                logger.info(Messages.JDK_7_MINUS_TLS_V_1_2_ENFORCED);
            } else {
                logger.warning("This JDK does not support TLSv1.2");
            }
        }
    }

    /**
     * Stores the collaborators, then builds the network services that the node status synchronizer
     * needs, and finally loads the starting credentials. The deletion listener is added before any
     * node status request, so a deletion reported by the very first check already suspends host
     * events.
     */
    private ControllerInitializer(
            Logger logger,
            File agentHome,
            Product product,
            HostEvents hostEvents,
            RemoteDiscoveryListener remoteApiDiscoveryListener,
            RuleConfigurationChangeNotifier ruleConfigurationChangeNotifier,
            AgentConfiguration agentConfiguration,
            AgentStatus agentStatus,
            SimplePrivilegedContext privilegedContext,
            ControllerConfiguration controllerConfiguration,
            Encryption encryption,
            String agentJarFilename,
            AgentProperties properties) throws ControllerException {
        this.logger = logger;
        this.agentHome = agentHome;
        this.agentConfiguration = agentConfiguration;
        this.agentStatus = agentStatus;


        this.remoteApiDiscoveryListener = remoteApiDiscoveryListener;
        this.hostEvents = hostEvents;
        this.ruleConfigurationChangeNotifier = ruleConfigurationChangeNotifier;
        this.privilegedContext = privilegedContext;
        this.controllerConfiguration = controllerConfiguration;
        this.encryption = encryption;
        this.properties = properties;

        // Every later controller call depends on these services, so they must exist before the
        // synchronizer and credentials are set up.
        networkServices = NetworkServicesMaker.createNetworkServices(
                logger, controllerConfiguration.getNetworkConfiguration(), privilegedContext, agentJarFilename);
        linkEventStatusToNodeStatus(hostEvents, agentStatus.getInternalNodeStatus());
        NodeStatusSynchronizer nodeStatusSynchronizer = new NodeStatusSynchronizer(logger,
                agentConfiguration,
                agentStatus,
                networkServices.getMessageTransporter(),
                controllerConfiguration.getRulesFile(),
                controllerConfiguration.getNodeFingerprint());
        this.nodeStatusSynchronizer = nodeStatusSynchronizer;

        // The agent identity gets this id right away, so it carries the known id even if
        // registration is never needed.
        NodeCredentials initialCredentials = getInitialCredentials(logger,
                controllerConfiguration.getStartUpCredentials(),
                controllerConfiguration.getInstanceIdentityFile(), encryption);
        nodeCredentials = initialCredentials;
        agentConfiguration.getIdentity().setId(initialCredentials.getId());
    }

    /**
     * If a valid node id is known, does a single Node Status call to update the agent status and reports whether
     * registration is still required; otherwise registration is always required.
     */
    private boolean isRegistrationRequired() throws ControllerException {
        // checkInitialNodeStatus can throw for an unauthorized or deleted node, which ends startup
        // here instead of leading to a new registration.
        if (nodeCredentials.isNodeIdValid()) {
            // if node id exists on portal - we'll do a single Node Status call to update the agent status
            checkInitialNodeStatus();
            return agentStatus.getInternalNodeStatus().isRegistrationRequired();
        } // if not - we have currently no knowledge about its registration status
        return true;
    }

    /**
     * Builds a registration request from the product, version and fingerprints, with no container
     * id, and sends it unauthenticated. On an SSLException with several controller destinations,
     * it tries each destination in order from index 0. It keeps the first non-null response, and
     * that destination stays current. For example, with three destinations, if index 0 fails with
     * SSL and index 1 answers, the loop stops at index 1.
     */
    private NodeCredentials register() throws ControllerException {
        try {
            String containerID = null;
            String controllerKey = controllerConfiguration.getControllerKey();

            RequestMessage requestMessage = new RegisterNodeRequestMessageV1(
                    agentConfiguration.getProduct(),
                    agentConfiguration.getArmrInfo(),
                    agentConfiguration.getValvirelVersion(),
                    agentConfiguration.getApplicationFingerprint(),
                    controllerConfiguration.getNodeFingerprint(),
                    containerID, controllerKey, agentConfiguration.getIdentity().getName());


            logger.debug("register() = " + requestMessage);
            RegisterNodeResponseMessage registrationResponse = null;

            try {
                registrationResponse = networkServices.getMessageTransporter().registerNode(
                        BasicAuthentication.AGENT_NOT_REGISTERED,
                        agentConfiguration.getPortalApi(),
                        requestMessage);
            } catch (SSLException e) {
                // on an SSL problem, retry the registration with the other controllers
                ApiConnectionTarget controllerApiTarget = networkServices.getControllerTarget();
                int totalDestinations = controllerApiTarget.getDestinationCount();
                // check if there are any other controllers in the controller list (if current controller is the only
                // controller in the list or this logic is for dedicated controller) then this exception cannot be handled
                if (totalDestinations <= 1) {
                    // With a single destination there is nothing to switch to. The SSLException is
                    // an IOException, so the outer catch turns it into a ControllerException.
                    throw e;
                }
                // loop on all available controllers
                for (int destinationIndex = 0; destinationIndex < totalDestinations; ++destinationIndex) {
                    // Switching the current destination redirects the next registerNode call to
                    // that controller.
                    controllerApiTarget.setCurrentDestination(destinationIndex);
                    try {
                        registrationResponse = networkServices.getMessageTransporter().registerNode(
                                BasicAuthentication.AGENT_NOT_REGISTERED,
                                agentConfiguration.getPortalApi(),
                                requestMessage);
                        // break if any controller is reachable
                        if (registrationResponse != null) {
                            break;
                        }
                    } catch (SSLException sslException) {
                        // the current controller is not an option... try the next one
                    } catch (IOException ioe) {
                        // the current controller is not an option... try the next one
                    }
                }
                // Reached when every destination either threw or returned no response.
                if (registrationResponse == null) {
                    throw new ControllerException("Failure while trying to register an Agent with "
                            + agentConfiguration.getPortalLabel() + ".");
                }
            }


            // A response without a node id is treated as an unreachable controller, and the
            // message names the current destination.
            if (!registrationResponse.isNodeIdSet()) {
                throw new ControllerException(Messages.controllerUnreachableExceptionMessage(
                        agentConfiguration.getPortalMode(), networkServices.getControllerTarget().getCurrentDestination()));
            }
            // Replaces the shared credentials; the caller saves them to the identity file and sets
            // them on the agent identity.
            nodeCredentials = new NodeCredentials(registrationResponse.getNodeIdString(),
                    registrationResponse.getPassword());
            agentStatus.getInternalNodeStatus().onSuccessfulRegistration();
        } catch (IOException ioe) {
            throw new ControllerException("Failure while trying to register an Agent: " + ioe.getMessage(), ioe);
        }
        return nodeCredentials;
    }

    /**
     * Sends one MINIMAL-format node status request with no event buffer usage. If that first
     * attempt succeeds, it also checks that the node is authorized and not deleted. On an SSL
     * failure with several destinations, it tries each destination from index 0 and returns at the
     * first that answers. Along the way, SSL failures are logged at debug level and other IO
     * failures as warnings.
     */
    private void checkInitialNodeStatus() throws ControllerException {
        try {
            nodeStatusSynchronizer.checkNodeStatus(nodeCredentials, NodeStatusRequestMessageFormat.MINIMAL,
                    EventBufferUsage.none());
            verifyNodeAuthorized();
            return;
        } catch (SSLException sslException) {
            // if any of the controllers in the list cannot be reached, change controller and call Node Status
            ApiConnectionTarget controllerApiTarget = networkServices.getControllerTarget();
            int totalDestinations = controllerApiTarget.getDestinationCount();
            // check if there are any other controllers in the controller list (if current controller is the only controller
            // in the list or this logic is for dedicated controller) then this exception cannot be handled
            if (totalDestinations <= 1) {
                // A single destination leaves nothing to retry, so the SSL failure becomes a
                // ControllerException at once.
                throw new ControllerException("Failure while retrieving Instance status from "
                        + agentConfiguration.getPortalLabel() + ": " + sslException.getMessage(), sslException);
            }
            // loop on all available controllers
            for (int destinationIndex = 0; destinationIndex < totalDestinations; ++destinationIndex) {
                controllerApiTarget.setCurrentDestination(destinationIndex);
                try {
                    nodeStatusSynchronizer.checkNodeStatus(nodeCredentials, NodeStatusRequestMessageFormat.MINIMAL,
                            EventBufferUsage.none());
                    return;
                } catch (SSLException ex) {
                    logger.debugStackTrace(ex);
                    // the current controller is not an option... try the next one
                } catch (IOException ex) {
                    logger.warning("IOException while checking node status: " + ex);
                }
            }
        } catch (IOException ioe) {
            // A non-SSL IO failure on the first attempt is not retried on other destinations.
            throw new ControllerException("Failure while retrieving Instance status from "
                    + agentConfiguration.getPortalLabel() + ": " + ioe.getMessage(), ioe);
        }
        // Only reached when every destination in the retry loop failed.
        throw new ControllerException("Failure while retrieving Instance status from "
                + agentConfiguration.getPortalLabel() + ".");
    }

    /**
     * Searches for a valid source of NodeCredentials.
     * Values missing from the provided credentials are taken from the instance identity file.
     *
     * @param baseCredentials the provided credentials
     * @return A valid source of credentials
     */
    private static NodeCredentials getInitialCredentials(Logger logger, NodeCredentials baseCredentials,
                                                         File credentialFile, Encryption encryption) {
        // The identity file is read only when the start-up credentials are incomplete. Each field
        // is then taken separately. For example, a valid start-up id with no valid password keeps
        // that id and takes the password from the file.
        if (baseCredentials.areValid()) {
            return baseCredentials;
        } else {
            NodeCredentials persistedCredentials = LocalPropertyFilesEditor.loadNodeCredentials(logger, encryption,
                    credentialFile);
            String nodeId = baseCredentials.isNodeIdValid() ? baseCredentials.getId() : persistedCredentials.getId();
            String password = baseCredentials.isPasswordValid() ? baseCredentials.getPassword() :
                    persistedCredentials.getPassword();
            return new NodeCredentials(nodeId, password);
        }
    }

    public AgentConfiguration getAgentConfiguration() {
        return agentConfiguration;
    }

    /**
     * When the unavailable action is FAIL, tests the events connection and applies the action if it fails.
     */
    void testEventsConnectivity(ControllerUnavailableAction controllerUnavailableAction)
            throws ControllerException {
        // Only the FAIL action tests the events connection. A failure is wrapped in a
        // ControllerException and handed to apply, which decides what follows.
        if (ControllerUnavailableAction.FAIL.equals(controllerUnavailableAction)) {
            try {
                networkServices.getEventsTransporter().testConnectivity();
            } catch (IOException exception) {
                ControllerException problem = new ControllerException(Messages.eventsConnectivityTestFailed(
                        exception.getMessage()));
                controllerUnavailableAction.apply(logger, agentConfiguration.getPortalMode(), problem);
            }
        }
    }

    /**
     * Order matters. registerNode provides the credentials that the config fetch and the status
     * checks send. waitUntilAssignedToApp blocks before any policy or daemon work. The policy
     * controller, daemons and discovery wiring are created after the credentials are final. A
     * ControllerException from any step aborts the remaining steps.
     */
    void registerWithController() throws ControllerException {
        logger.debug("Portal configured.");
        registerNode();
        fetchConfigFromController();
        waitUntilAssignedToApp();
        // Built only after registration and assignment, so it receives the credentials in their
        // final form.
        PolicyController policyController = new PolicyController(logger,
                agentConfiguration,
                agentStatus,
                nodeCredentials,
                networkServices.getMessageTransporter(),
                ruleConfigurationChangeNotifier,
                privilegedContext,
                controllerConfiguration.getRulesFile());
        refreshPolicyIfNeeded(policyController);
        startSendingNodeStatus(policyController);
        startSendingSecurityEvents();
        configureApiDiscoveryTransportAndParameters();
    }

    /**
     * Links the API Discovery transport to the listener and sets the node id in the agent configuration.
     */
    private void configureApiDiscoveryTransportAndParameters() {
        if (remoteApiDiscoveryListener == null) {
            return; // Not using APIP
        }

        final ApiDiscoveryController controller =
                new ApiDiscoveryController(networkServices.getEventsTransporter());
        remoteApiDiscoveryListener.setEventTransport(controller);
        // Stores the node id in the agent configuration only after registration has settled it.
        AgentConfiguration.updateNodeId(agentConfiguration, nodeCredentials.getId());
    }

    private void startSendingNodeStatus(PolicyController policyController) {
        // Hands the node status reporting over to a background daemon, configured from the agent
        // and identity settings.
        new NodeStatusJob(logger,
                nodeStatusSynchronizer,
                hostEvents,
                nodeCredentials,
                policyController,
                agentConfiguration.getNodeStatusJobConfiguration(),
                controllerConfiguration.getInstanceIdentityConfiguration()).runAsDaemon();
    }

    private void startSendingSecurityEvents() throws ControllerException {
        // The dispatcher is tied to this node's id, and the job polls it every five seconds to
        // send buffered host events.
        EventsDispatcher eventsDispatcher = new EventsDispatcher(networkServices.getEventSender(),
                hostEvents,
                agentConfiguration.getEventDispatcherConfiguration(),
                nodeCredentials.getId());
        new SecurityEventsJob(logger, agentStatus, eventsDispatcher, PollInterval.EVERY_FIVE_SECONDS).runAsDaemon();
    }

    private void refreshPolicyIfNeeded(PolicyController policyController) throws ControllerException {
        if (policyController.isPolicyRefreshRequired()) {
            // The prompts bracket the refresh, so the wait for rules is visible before
            // refreshPolicyFile runs and the applied message only after it returns.
            logger.prompt(Messages.newInstanceAwaitingRules(agentConfiguration.getPortalMode()));
            policyController.refreshPolicyFile();
            logger.prompt(Messages.NEW_INSTANCE_APPLIER_RULES);
        }
    }

    /**
     * Only move forward if instance was assigned or if deleted
     */
    private void waitUntilAssignedToApp() throws ControllerException {
        // Prompts once for acknowledgement before waiting. The condition short-circuits, so the
        // deleted flag is read only when the node is not yet assigned.
        if (!isNodeAssignedToApplication() && !agentStatus.getInternalNodeStatus().isNodeDeleted()) {
            logger.prompt(Messages.instanceNeedAcknowledge(controllerConfiguration.getNetworkConfiguration().usesPortal(),
                    networkServices.getControllerTarget().getCurrentDestination()));
        }
        // Each check of the condition sends a node status request. The loop blocks the calling
        // thread until the node is assigned or deleted. It ends with a ControllerException if a
        // check finds the node unauthorized, deleted or not fully registered.
        while (!isNodeAssignedToApplication() && !agentStatus.getInternalNodeStatus().isNodeDeleted()) {
            sleep();
        }
    }

    private void sleep() {
        // An interrupt ends only the current sleep, and the wait loop then checks the status
        // again.
        try {
            // sleep for 10 seconds
            Thread.sleep(PollInterval.RETRY_INTERVAL_DURING_REGISTRATION_MS);
        } catch (InterruptedException ignored) {
        }
    }

    private void registerNode() throws ControllerException {
        // If no registration is needed, the existing credentials are kept and nothing is written.
        if (isRegistrationRequired()) {
            logger.prompt(Messages.newInstanceMessage(agentConfiguration.getPortalMode()));
            NodeCredentials credentialsAfterRegistration = register();
            // The credentials are saved before the identity id is updated, so a failed save leaves
            // the identity unchanged and stops startup.
            saveCredentials(credentialsAfterRegistration);
            agentConfiguration.getIdentity().setId(credentialsAfterRegistration.getId());

            // print to screen that machine id was acquired
            logger.prompt(Messages.newInstanceId(credentialsAfterRegistration.getId()));
        }
    }

    private void saveCredentials(NodeCredentials nodeCredentials) throws ControllerException {
        File instanceOceanicPropertiesFile = controllerConfiguration.getInstanceIdentityFile();
        // The write to the identity file runs inside the privileged context, and the finally block
        // ends that context on both success and failure.
        privilegedContext.startPrivilegedContext();
        try {
            LocalPropertyFilesEditor.saveNodeCredentials(logger, encryption, instanceOceanicPropertiesFile, nodeCredentials);
        } catch (IOException ioe) {
            throw new ControllerException("Failure while saving configuration in " + instanceOceanicPropertiesFile
                    + ": " + ioe.getMessage(), ioe);
        } finally {
            privilegedContext.endPrivilegedContext();
        }
    }

    private boolean isNodeAssignedToApplication() throws ControllerException {
        // checking status force for case where node deletion status must be explicitly tested
        try {
            // Uses the WITH_NODE_FINGERPRINT format, and any IO failure stops the wait with a
            // ControllerException.
            nodeStatusSynchronizer.checkNodeStatus(nodeCredentials, NodeStatusRequestMessageFormat.WITH_NODE_FINGERPRINT,
                    EventBufferUsage.none());
        } catch (IOException ioe) {
            throw new ControllerException("Failure while retrieving Instance status: "
                    + ioe.getMessage(), ioe);
        }
        // Both verifications run before the assignment flag is read, so an unauthorized, deleted
        // or unregistered node fails instead of being polled forever.
        verifyNodeAuthorized();
        verifyRegistrationCompleted();
        return agentStatus.getInternalNodeStatus().isNodeAssignedToApplication();
    }

    private void verifyNodeAuthorized() throws ControllerException {
        // A deleted node counts as invalid credentials here, so it throws a ControllerException.
        if (agentStatus.getInternalNodeStatus().isUnAuthorized() ||
                agentStatus.getInternalNodeStatus().isNodeDeleted()) {
            throw new ControllerException(Messages.invalidCredentialsExceptionMessage(
                    agentConfiguration.getPortalMode()));
        }
    }

    private void verifyRegistrationCompleted() throws ControllerException {
        // Still needing registration after registerNode has run is treated as an incomplete
        // registration.
        if (agentStatus.getInternalNodeStatus().isRegistrationRequired()) {
            throw new ControllerException(Messages.registrationWasNotCompletedExceptionMessage(
                    agentConfiguration.getPortalMode()));
        }
    }

    private void fetchConfigFromController() {
        try {
            // a missing config is only logged; startup continues
            NodeConfigResponseMessage response = networkServices.getMessageTransporter().requestNodeConfig(
                    nodeCredentials, agentConfiguration.getPortalApi(), nodeCredentials.getId());
            // A null response means the controller has no configuration for this node, so the
            // local properties stay as they are.
            if (response == null) {
                logger.debug(Messages.unableToFetchConfig(controllerConfiguration.getNetworkConfiguration().usesPortal(),
                        "Not found"));
                return;
            }
            // The received properties are applied against the agent home directory.
            this.properties.updateProperties(response.getProperties(), agentHome);
        } catch (IOException ioe) {
            logger.debug(Messages.unableToFetchConfig(controllerConfiguration.getNetworkConfiguration().usesPortal(),
                    ioe.getMessage()));
        }
    }

    /**
     * Suspends host events while the node is deleted and resumes them otherwise.
     */
    private static void linkEventStatusToNodeStatus(final HostEvents hostEvents,
                                                    final InternalNodeStatus internalNodeStatus) {
        // Reads the captured node status instead of the callback argument. Every status change
        // then suspends or resumes host events according to the deleted flag.
        InternalNodeStatus.ChangeListener deletionHandler = new InternalNodeStatus.ChangeListener() {
            @Override
            public void onStatusChanged(InternalNodeStatus status) {
                if (internalNodeStatus.isNodeDeleted()) {
                    hostEvents.suspendEvents();
                } else {
                    hostEvents.resumeEvents();
                }
            }
        };
        internalNodeStatus.addChangeListener(deletionHandler);
    }
}
