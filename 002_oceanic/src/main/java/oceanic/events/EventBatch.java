/*
 * A group of buffered events that can be iterated, carrying the buffer usage seen at its creation;
 * ack releases the events.
 */
package oceanic.events;

interface EventBatch<T> extends Iterable<T> {

  EventBufferUsage getBufferUsage();
  void ack();

}
