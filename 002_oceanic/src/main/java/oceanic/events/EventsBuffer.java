/*
 * Contract for storing events, handing out batches of them and reporting usage.
 */
package oceanic.events;

interface EventsBuffer<T> {

  void addEvent(T securityEvent);

  EventBufferUsage getEventsBufferUsage();

  EventBatch<T> getMessageBatch(int batchSize);

}
