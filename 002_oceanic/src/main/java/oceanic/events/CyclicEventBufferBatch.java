/*
 * A view over a window of the ring buffer's array: size events starting at readStart, wrapping at
 * the end of the array. Iteration reads the shared array without taking the buffer's lock. Each
 * iterator() call gives an independent pass from readStart, so the batch can be traversed more
 * than once. ack returns size to the owner exactly once.
 */
package oceanic.events;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class CyclicEventBufferBatch<T> implements EventBatch<T> {

  private final T[] items;
  private final int capacity;
  private final int readStart;
  private final int size;
  private final CyclicEventBuffer<T> owner;

  private boolean acked;

  /**
   * Usage snapshot taken when the batch was created; it does not follow later changes to the
   * buffer.
   */
  private final EventBufferUsage bufferUsage;

  CyclicEventBufferBatch(T[] items, int readStart, int size, EventBufferUsage bufferUsage, CyclicEventBuffer<T> owner) {
    this.items = items;
    this.capacity = items.length;
    this.readStart = readStart;
    this.size = size;
    this.bufferUsage = bufferUsage;
    this.owner = owner;
  }

  @Override
  public Iterator<T> iterator() {
    return new BufferIterator();
  }

  @Override
  public EventBufferUsage getBufferUsage() {
    return bufferUsage;
  }

  @Override
  public void ack() {
    // Makes ack idempotent; a second call would otherwise free the same slots twice.
    if (acked) {
      return;
    }
    acked = true;
    owner.ackEvents(size);
  }

  private final class BufferIterator implements Iterator<T> {

    private int itemsRemaining;
    private int readPosition;

    private BufferIterator() {
      this.itemsRemaining = size;
      this.readPosition = readStart;
    }

    @Override
    public boolean hasNext() {
      return itemsRemaining > 0;
    }

    @Override
    public T next() {
      if (itemsRemaining == 0) {
        throw new NoSuchElementException();
      }

      itemsRemaining--;
      T res = items[readPosition++];

      // Wraps to the array start. For example, capacity 10, readStart 8 and size 4 read indexes 8,
      // 9, 0, 1.
      if (readPosition == capacity) {
        readPosition = 0;
      }

      return res;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

}
