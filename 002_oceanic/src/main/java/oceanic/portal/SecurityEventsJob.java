/*
 * Sends buffered security events through the dispatcher and records the outcome as the agent's
 * event write status. A ConstantPollIntervalDaemon runs the job at the given interval. A run for a
 * deleted node returns early and leaves the status unchanged.
 */
package oceanic.portal;

import oceanic.events.EventsDispatcher;
import oceanic.logger.Logger;
import oceanic.portal.messages.EventWriteStatus;
import oceanic.portal.status.AgentStatus;

class SecurityEventsJob implements Runnable {

  private final Logger logger;
  private final ControllerDaemon daemon;
  private final AgentStatus agentStatus;
  private final EventsDispatcher eventsDispatcher;

  SecurityEventsJob (final Logger logger, final AgentStatus agentStatus, final EventsDispatcher eventsDispatcher, final PollInterval pollInterval) {
    this.logger = logger;
    this.agentStatus = agentStatus;
    this.eventsDispatcher = eventsDispatcher;
    daemon = new ConstantPollIntervalDaemon(pollInterval);
  }

  void runAsDaemon () {
    daemon.start(this);
  }

  public void run () {
    try {
      if (agentStatus.getInternalNodeStatus().isNodeDeleted()) {
        // Don't send events while the node status is deleted
        return;
      }
      eventsDispatcher.sendSecurityEvents();
      agentStatus.setEventWriteStatus(EventWriteStatus.OK);
    } catch (Throwable t) {
      agentStatus.setEventWriteStatus(EventWriteStatus.FAILED);
      logger.debugStackTrace(t);
    }
  }

}
