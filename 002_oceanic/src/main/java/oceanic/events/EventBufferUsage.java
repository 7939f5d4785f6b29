/*
 * Immutable snapshot of a buffer's fill level, capacity and last flush time.
 */
package oceanic.events;

public class EventBufferUsage {

  private final int eventBufferSize;
  private final long eventBufferLastFlushTimestamp;
  private final int maxBufferSize;

  public static EventBufferUsage none() {
    // Because its maximum is 0, this instance reports isFull() as true (0 >= 0).
    return new EventBufferUsage(0, 0, 0);
  }

  EventBufferUsage(int eventBufferSize, long eventBufferLastFlushTimestamp,
      int maxBufferSize) {
    this.eventBufferSize = eventBufferSize;
    this.eventBufferLastFlushTimestamp = eventBufferLastFlushTimestamp;
    this.maxBufferSize = maxBufferSize;
  }

  public int getEventBufferSize() {
    return eventBufferSize;
  }

  public long getEventBufferLastFlushTimestamp() {
    return eventBufferLastFlushTimestamp;
  }

  public boolean isFull() {
    // Full once the size reaches the maximum; for example, 100000 of 100000 is full.
    return eventBufferSize >= maxBufferSize;
  }

  public int getMaxBufferSize() {
    return maxBufferSize;
  }
}
