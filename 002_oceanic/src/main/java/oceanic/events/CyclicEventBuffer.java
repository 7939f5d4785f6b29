/*
 * Fixed-size ring buffer of events, guarded by one lock. Producers add at writePosition; consumers
 * take batches starting at readPosition and later acknowledge them. Reading a batch does not
 * remove anything: only ackEvents advances readPosition and shrinks size. An unacknowledged batch
 * is therefore offered again on the next call.
 */
package oceanic.events;

final class CyclicEventBuffer<T> implements EventsBuffer<T> {

  private static final int DEFAULT_CAPACITY = 100_000;

  private final Object lock = new Object();
  private final T[] items;
  private final int capacity;

  /**
   * Number of events held between readPosition and writePosition, always from 0 to capacity.
   */
  private int size;
  private int writePosition;
  private int readPosition;
  /**
   * Stays 0 until the first acknowledgement.
   */
  private long lastFlushTimestamp;

  CyclicEventBuffer(int capacity) {
    this.capacity = capacity;
    items = (T[]) new Object[capacity];
  }

  public CyclicEventBuffer() {
    this(DEFAULT_CAPACITY);
  }

  @Override
  public void addEvent(T securityEvent) {
    synchronized (lock) {
      // when the buffer is full, new events are dropped
      if (size == capacity) {
        return;
      }

      size++;
      items[writePosition++] = securityEvent;

      if (writePosition == capacity) {
        writePosition = 0;
      }
    }
  }

  @Override
  public EventBufferUsage getEventsBufferUsage() {
    synchronized (lock) {
      return new EventBufferUsage(size, lastFlushTimestamp, capacity);
    }
  }

  @Override
  public EventBatch<T> getMessageBatch(int batchSize) {
    synchronized (lock) {
      // The batch shares the items array rather than copying it, and its length is min(batchSize,
      // size); for example, 30 buffered and batchSize 1000 gives 30. Events added after this call
      // are not part of the batch.
      return new CyclicEventBufferBatch<>(items, readPosition, Math.min(batchSize, size), getEventsBufferUsage(), this);
    }
  }

  void ackEvents(int ackSize) {
    synchronized (lock) {
      size -= ackSize;
      // Wraps the read index with one subtraction, which is enough while ackSize is at most size.
      // For example, capacity 10, readPosition 8 and ack 5 give 13, then 3.
      readPosition += ackSize;

      if (readPosition >= capacity) {
        readPosition -= capacity;
      }

      // Updated on every ack, including an ack of zero events.
      lastFlushTimestamp = System.currentTimeMillis();
    }
  }


}
