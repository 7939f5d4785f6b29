package oceanic.iast.events;

/**
 * Events stay queued after being handed out in a batch, and only removeEvents drops them, so a
 * failed batch can be offered again.
 */
public interface EventSubmissionQueue {
    
    /**
     * Obtains a batch of events to upload. Blocks the current thread until sufficient number of events is ready, or timeout exceeds.
     * @return Next batch of events to upload or null if shutting down
     */
    EventBatch pollEvents();

    /**
     * Obtains more events to upload when previously requested events could not be uploaded.
     * @return Next batch of events to upload, or null if shutting down
     */
    EventBatch getRetryEvents();

    /**
     * Obtains the next batch of remaining events to upload during shutdown
     * @return Next batch of events to upload, or null if no events are left
     */
    EventBatch getFinalEvents();

    /**
     * Removes successfully uploaded events from the queue
     * @param eventsToRemove Number of events to remove
     */
    void removeEvents(int eventsToRemove);

    /**
     * Notifies the queue that agent is shutting down
     */
    void shutdown();
}
