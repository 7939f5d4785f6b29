/*
 * Runs one node status cycle. It sends a minimal status request that carries the events buffer
 * usage, then lets the policy controller download rules if the node status asks for it.
 * runAsDaemon hands the job to a NodeStatusDaemon built from the job configuration.
 */
package oceanic.portal;

import oceanic.configuration.ControllerConfiguration;
import oceanic.events.HostEvents;
import oceanic.logger.Logger;
import oceanic.portal.messages.NodeStatusRequestMessageFormat;
import oceanic.portal.status.NodeStatusSynchronizer;

/**
 * Represents a job that collects the agent status and initiates node status synchronization activities
 */
class NodeStatusJob implements Runnable {

  private final Logger logger;
  private final NodeStatusSynchronizer nodeStatusSynchronizer;
  private final HostEvents hostEvents;
  private final NodeCredentials nodeCredentials;
  private final PolicyController controller;
  private final NodeStatusDaemon daemon;
  private final ControllerConfiguration.InstanceIdentityConfiguration instanceIdentityConfiguration;

  NodeStatusJob (final Logger logger,
                 final NodeStatusSynchronizer nodeStatusSynchronizer,
                 final HostEvents hostEvents,
                 final NodeCredentials nodeCredentials,
                 final PolicyController controller,
                 final NodeStatusJobConfiguration configuration,
                 final ControllerConfiguration.InstanceIdentityConfiguration instanceIdentityConfiguration) {
    this.logger = logger;
    this.nodeStatusSynchronizer = nodeStatusSynchronizer;
    this.hostEvents = hostEvents;
    this.controller = controller;
    this.nodeCredentials = nodeCredentials;
    this.instanceIdentityConfiguration = instanceIdentityConfiguration;
    // The daemon reads the poll interval from the configuration again each time it reschedules, so
    // a later setPollInterval takes effect after the next run. A negative or zero interval stops
    // rescheduling.
    this.daemon = new NodeStatusDaemon(logger, configuration);
  }

  void runAsDaemon () {
    daemon.start(this);
  }

  public void run () {
    // A failed status check skips the policy refresh for this cycle. refreshPolicyIfNeeded may
    // throw ControllerException for an unauthorized or unregistered node.
    try {
        nodeStatusSynchronizer.checkNodeStatus(nodeCredentials,
                        NodeStatusRequestMessageFormat.MINIMAL,
            hostEvents.getEventsBufferUsage());
      controller.refreshPolicyIfNeeded();
    } catch (Exception e) {
      logger.debug(e.getMessage());
      logger.debugStackTrace(e);
    }
  }

}
