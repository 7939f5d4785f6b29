/*
 * Each call to sendSecurityEvents pulls one batch from HostEvents. If the buffer was full, a
 * warning event is put in front. The events are then handed to the EventSender. The batch is
 * acknowledged only when send returns true, so after a failed send the same events stay buffered
 * for the next call.
 */
package oceanic.events;

import java.io.IOException;
import java.util.Iterator;

import oceanic.connectivity.event.EventSender;

public final class EventsDispatcher {

  private final EventSender sender;
  private final HostEvents hostEvents;
  private final EventsDispatcherConfiguration configuration;
  private final String nodeId;

  public EventsDispatcher(EventSender sender, HostEvents hostEvents, EventsDispatcherConfiguration configuration,
      String nodeId) {
    this.sender = sender;
    this.hostEvents = hostEvents;
    this.configuration = configuration;
    this.nodeId = nodeId;
  }

  public void sendSecurityEvents() throws IOException {
    int eventsBatchSize = configuration.getEventsBatchSize();

    // A batch size of 0 or less turns dispatching off; the configuration accepts 0.
    if (eventsBatchSize < 1) {
      return;
    }

    EventBatch<SecurityEvent> eventsBatch = hostEvents.getEventsBatch(eventsBatchSize);

    Iterable<SecurityEvent> iterableEvents = eventsBatch;

    // Uses the snapshot taken with the batch, so "full" means full at the moment the batch was
    // taken.
    boolean sendBufferFullEvent = eventsBatch.getBufferUsage().isFull();

    if (sendBufferFullEvent) {
      // The timestamp is the current time; the limit comes from a fresh usage read.
      SecurityEvent bufferFullEvent = SecurityEvent.bufferIsFullEvent(System.currentTimeMillis(), hostEvents.getEventsBufferUsage().getMaxBufferSize());
      iterableEvents = prepend(bufferFullEvent, iterableEvents);
    }

    // Only tests for emptiness. Batch iterators are independent, so this consumes nothing. An
    // empty, non-full buffer returns here without a send.
    if (!iterableEvents.iterator().hasNext()) {
      return;
    }

    // Based on the total buffered count, not the batch length. For example, 2500 buffered with
    // batch size 1000 gives 2500, and one more when the warning is added.
    int sizeHint = eventsBatch.getBufferUsage().getEventBufferSize() + (sendBufferFullEvent ? 1 : 0);

    // Acknowledging removes only buffered events; the prepended warning was never in the buffer.
    if (sender.send(nodeId, iterableEvents, sizeHint)) {
      eventsBatch.ack();
    }
  }

  /**
   * Returns an Iterable so that every iterator() call starts again with the warning event.
   */
  private static Iterable<SecurityEvent> prepend(final SecurityEvent firstEvent, final Iterable<SecurityEvent> iterableEvents) {
    return new Iterable<SecurityEvent>() {
      @Override
      public Iterator<SecurityEvent> iterator() {
        return new PrependIterator(firstEvent, iterableEvents.iterator());
      }
    };
  }

  private static final class PrependIterator implements Iterator<SecurityEvent> {

    private final SecurityEvent firstEvent;
    private final Iterator<SecurityEvent> tail;
    private boolean lookingAtTail;

    PrependIterator(SecurityEvent firstEvent, Iterator<SecurityEvent> tail) {
      this.firstEvent = firstEvent;
      this.tail = tail;
    }

    @Override
    public boolean hasNext() {
      // Returns true before the first next() call, whatever the tail holds.
      return !lookingAtTail || tail.hasNext();
    }

    @Override
    public SecurityEvent next() {
      if (lookingAtTail) {
        return tail.next();
      }
      lookingAtTail = true;
      return firstEvent;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

}
