package oceanic.portal;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Runs a controller job on its own daemon thread, on the schedule the subclass sets.
 */
abstract class ControllerDaemon {

    protected final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(job -> {
        Thread thread = new Thread(job, getClass().getSimpleName());
        thread.setDaemon(true);
        return thread;
    });

    protected PollInterval pollInterval;

    void start(Runnable job) {
        scheduleTask(job);
    }

    void shutdown() {
        executor.shutdown();
    }

    protected abstract void scheduleTask(Runnable job);
}
