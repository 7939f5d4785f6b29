package oceanic.portal;

import java.util.concurrent.TimeUnit;

import oceanic.logger.Logger;

final class NodeStatusDaemon extends ControllerDaemon {

  private final Logger logger;
  private final NodeStatusJobConfiguration configuration;

  /**
   * Constructor
   * @param logger the portal logger
   * @param configuration the interval job configuration
   */
  public NodeStatusDaemon (final Logger logger, final NodeStatusJobConfiguration configuration) {
    this.logger = logger;
    this.configuration = configuration;
  }

  /**
   * Schedules the specified job execution using the {@link #executor}
   *
   * @param job the job to schedule
   */
  protected void scheduleTask (final Runnable job) {
    // Rescheduling happens in finally, so a job that throws still runs again. The interval is
    // reread on each cycle, so a new configured value applies from the next reschedule.
    final Runnable task = new Runnable() {
      public void run () {
        try {
          job.run();
        } finally {
          final PollInterval pollInterval = configuration.getPollInterval();
          if (pollInterval.shouldScheduleAgain()) {
            executor.schedule(this, pollInterval.getInterval(), TimeUnit.SECONDS);
          } else {
            logger.debug("NodeStatusDaemon stopped.");
          }
        }
      }
    };
    // The first run waits one full interval instead of starting immediately; a zero interval runs
    // the job once and then stops.
    executor.schedule(task, configuration.getPollInterval().getInterval(), TimeUnit.SECONDS);
  }

}
