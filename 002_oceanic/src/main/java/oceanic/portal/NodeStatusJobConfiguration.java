package oceanic.portal;

/**
 * Defines the agent to controller status synchronize job configuration properties
 */
public final class NodeStatusJobConfiguration {

  /**
   * Starts at 15 seconds. The daemon rereads this value on every reschedule, so a null set here
   * would throw at that point.
   */
  private PollInterval pollInterval = PollInterval.DEFAULT;

  /**
   * Configures the polling interval for node status synchronization events.
   * @param pollInterval the polling interval
   */
  public void setPollInterval (final PollInterval pollInterval) {
    this.pollInterval = pollInterval;
  }

  /**
   * @return the currently configured poll interval for node status synchronization events
   */
  public PollInterval getPollInterval () {
    return pollInterval;
  }
}
