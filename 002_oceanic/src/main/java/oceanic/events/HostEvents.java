/*
 * Records CEF-style security events into a 100,000-slot cyclic buffer unless suspended, and gives
 * the dispatcher batches from it.
 */
package oceanic.events;

public class HostEvents {

  private final EventsBuffer<SecurityEvent> events = new CyclicEventBuffer<>();
  /**
   * Volatile so that suspend and resume are seen by producer threads. Events that arrive while
   * suspended are discarded, not queued.
   */
  private volatile boolean isSuspended;

  public void suspendEvents() {
    isSuspended = true;
  }

  public void resumeEvents() {
    isSuspended = false;
  }

  public void cefEvent(String message, String[] headers, String[][] extensions) {
    // The public overload stamps each event with the current time.
    cefEvent(System.currentTimeMillis(), message, headers, extensions);
  }

  void cefEvent(long time, String message, String[] headers, String[][] extensions) {
    if (!isSuspended) {
      events.addEvent(new SecurityEvent(time, message, headers, extensions));
    }
  }

  public EventBufferUsage getEventsBufferUsage() {
    return events.getEventsBufferUsage();
  }

  EventBatch<SecurityEvent> getEventsBatch(int eventsBatchSize) {
    return events.getMessageBatch(eventsBatchSize);
  }

}
