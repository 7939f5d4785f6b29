/*
 * Runs a job repeatedly on the inherited executor, using the poll interval in seconds as both the
 * first delay and the gap after each run ends.
 */
package oceanic.portal;

import java.util.concurrent.TimeUnit;

final class ConstantPollIntervalDaemon extends ControllerDaemon {

    ConstantPollIntervalDaemon(PollInterval pollInterval) {
        this.pollInterval = pollInterval;
    }

    @Override
    protected void scheduleTask(Runnable job) {
        // With an interval of 5, the first run starts after 5 seconds, and each later run starts 5
        // seconds after the previous one finishes.
        long initialDelay = pollInterval.getInterval();
        long fixedDelay = pollInterval.getInterval();
        executor.scheduleWithFixedDelay(job, initialDelay, fixedDelay, TimeUnit.SECONDS);
    }
}
