/*
 * Holds the dispatcher's batch size, clamped from a long input into a bounded int.
 */
package oceanic.events;

public final class EventsDispatcherConfiguration {

  private static final int MAX_BATCH_SIZE = 100_000;
  private static final int DEFAULT_BATCH_SIZE = 1000;

  private int eventsBatchSize = DEFAULT_BATCH_SIZE;

  public void setEventsBatchSize(long eventsBatchSize) {
    // Negative values reset to 1000, and values above 100000 are capped; 0 is kept and turns
    // dispatch off. For example, 250000 gives 100000, and -1 gives 1000.
    this.eventsBatchSize = eventsBatchSize < 0 ? DEFAULT_BATCH_SIZE : (int) Math.min(eventsBatchSize, MAX_BATCH_SIZE);
  }

  public int getEventsBatchSize() {
    return eventsBatchSize;
  }
}
