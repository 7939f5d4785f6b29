/*
 * Buffers event strings in a fixed-size ring for an uploader thread, limited both by event count
 * and by total characters (String.length), and drops new events when either limit is reached.
 * Batches are views over the ring starting at readPtr. Events stay in place until removeEvents
 * advances readPtr after a successful upload, so a retry or final batch begins with the same
 * events. Producers wake the consumer on the first event and again when a minimum batch forms, and
 * pollEvents waits up to maxWaitTimeMs for that minimum. All state is guarded by lock.
 */
package oceanic.iast.events.queue;

import java.io.IOException;
import java.io.Writer;

import oceanic.iast.events.EventBatch;
import oceanic.iast.events.EventSubmissionQueue;
import oceanic.logger.Logger;

public class BoundedEventQueue implements EventSubmissionQueue {

    private final Logger logger;

    private final Object lock = new Object();

    private final String[] buffer;
    private final int minBatchEventCount;
    private final int minBatchSize;
    private final long maxWaitTimeMs;
    private final int maxBatchEventCount;
    private final long maxBatchSize;

    /**
     * readPtr is the oldest queued event and writePtr the next free slot; eventCount tells a full
     * ring from an empty one when the two are equal.
     */
    private int readPtr;
    private int writePtr;
    private int eventCount;
    /**
     * Sum of the lengths of queued events; currentCapacity plus remainingCapacity stays equal to
     * the maxTotalSize given at construction.
     */
    private long currentCapacity;

    /**
     * Memory that's not occupied by the events
     */
    private long remainingCapacity;

    private boolean shuttingDown;

    private BoundedEventQueue(final String[] buffer, final long maxTotalSize, final int minBatchEventCount, final int minBatchSize, final long maxWaitTimeMs, final int maxBatchEventCount,
        final long maxBatchSize, final Logger logger) {

        this.buffer = buffer;
        this.remainingCapacity = maxTotalSize;
        this.minBatchEventCount = minBatchEventCount;
        this.minBatchSize = minBatchSize;
        this.maxWaitTimeMs = maxWaitTimeMs;
        this.maxBatchEventCount = maxBatchEventCount;
        this.maxBatchSize = maxBatchSize;
        this.logger = logger;
    }

    public void cefEvent(final String message, final String[] headers, final String[][] extensions) {

        synchronized (this.lock) {

            // Refusing when full also keeps slots read by a pending batch from being overwritten.
            if (this.eventCount == this.buffer.length) {
                this.logger.info("Discarding event as the buffer is full");
                return;
            }

            if (this.remainingCapacity < message.length()) {
                this.logger.info("Discarding event because size " + message.length() + " is less than remaining capacity " + this.remainingCapacity);
                return;
            }

            if (this.shuttingDown) {
                this.logger.debug("Discarding event due to shutdown");
                return;
            }

            // Checked before adding so the notify below fires only when this event crosses the
            // threshold; with minBatchEventCount 10 and the size minimum unmet, the tenth event
            // moves the count from 9 to 10 and wakes the consumer.
            final boolean haveProperBatch = hasSufficientBatchSize();

            this.buffer[this.writePtr] = message;
            if (++this.writePtr == this.buffer.length) {
                // handle wrap-around
                this.writePtr = 0;
            }

            ++this.eventCount;
            this.currentCapacity += message.length();
            this.remainingCapacity -= message.length();

            if (this.eventCount == 1 || (!haveProperBatch && hasSufficientBatchSize())) {
                // New batch collected - wake up the publisher thread, then go on with what we have
                this.lock.notifyAll();
            }
        }
    }

    @Override
    public EventBatch pollEvents() {

        synchronized (this.lock) {

            // Blocks with no timeout until the first event or shutdown; a spurious wakeup falls
            // through to the timed wait below.
            if (this.eventCount == 0 && !this.shuttingDown) {
                try {
                    this.lock.wait();
                } catch (final InterruptedException ignored) {

                }
            }

            final long waitStart = System.currentTimeMillis();
            long elapsed = 0;

            // Waits at most maxWaitTimeMs in total for a minimum batch, then sends whatever is
            // queued.
            while (!this.shuttingDown && !hasSufficientBatchSize() && elapsed < this.maxWaitTimeMs) {

                try {
                    this.lock.wait(this.maxWaitTimeMs - elapsed);
                } catch (final InterruptedException ignored) {

                }

                elapsed = System.currentTimeMillis() - waitStart;
            }

            // On shutdown, remaining events are not handed out here; they are drained through
            // getFinalEvents.
            return this.shuttingDown ? null : collectEventBatch();
        }
    }

    @Override
    public void removeEvents(int eventsToRemove) {

        // Drops the given number of events from the head and returns their length to
        // remainingCapacity; the count is expected not to exceed eventCount.
        synchronized (this.lock) {

            while (eventsToRemove > 0) {

                final int eventSize = this.buffer[this.readPtr].length();

                if (++this.readPtr == this.buffer.length) {
                    // handle wrap-around
                    this.readPtr = 0;
                }

                --this.eventCount;
                this.currentCapacity -= eventSize;
                this.remainingCapacity += eventSize;
                --eventsToRemove;
            }
        }
    }

    @Override
    public EventBatch getRetryEvents() {

        synchronized (this.lock) {

            if (this.shuttingDown || this.eventCount == 0) {
                return null;
            } else {

                return collectEventBatch();
            }
        }
    }

    @Override
    public EventBatch getFinalEvents() {

        synchronized (this.lock) {

            // Unlike getRetryEvents, this still returns batches after shutdown, until the queue is
            // empty.
            if (BoundedEventQueue.this.eventCount == 0) {
                return null;
            } else {

                return collectEventBatch();
            }
        }
    }

    private EventBatch collectEventBatch() {

        // Scans from the head without moving readPtr, so collecting a batch does not consume
        // events.
        int ptr = this.readPtr;

        int batchEventCount = 0;

        long remainingBatchSize = this.maxBatchSize;

        // Stops at the queued count, at the event limit, or at the first event that no longer
        // fits; with maxBatchSize 100 and lengths 40, 50, 30 it takes two events, leaving 10.
        while (batchEventCount < this.eventCount && batchEventCount < this.maxBatchEventCount && this.buffer[ptr].length() <= remainingBatchSize) {

            ++batchEventCount;
            remainingBatchSize -= this.buffer[ptr].length();

            if (++ptr == this.buffer.length) {
                // handle wrap-around
                ptr = 0;
            }
        }

        if (batchEventCount > 0) {

            return new BatchImpl(batchEventCount);
        }

        // A single event larger than the batch size limit is sent on its own
        return new BatchImpl(1);
    }

    @Override
    public void shutdown() {

        synchronized(this.lock) {

            // Repeated calls do nothing.
            if (this.shuttingDown) {
                return;
            }

            this.shuttingDown = true;
            this.lock.notifyAll();
        }
    }

    private boolean hasSufficientBatchSize() {

        // Either minimum suffices: enough total characters or enough events.
        return this.currentCapacity >= this.minBatchSize || this.eventCount >= this.minBatchEventCount;
    }

    private final class BatchImpl implements EventBatch {

        private final int eventCount;
        /**
         * Captures readPtr when the batch is collected; later producer writes land past the batch
         * and do not change it.
         */
        private final int start = BoundedEventQueue.this.readPtr;

        public BatchImpl(final int eventCount) {
            this.eventCount = eventCount;
        }

        /**
         * Writes each event followed by a newline, wrapping at the end of the ring.
         */
        public void writeTo(final Writer w) throws IOException {

            int ptr = this.start;

            for (int evt = 0; evt < this.eventCount; ++evt) {

                w.write(BoundedEventQueue.this.buffer[ptr]);
                w.write('\n');

                if (++ptr == BoundedEventQueue.this.buffer.length) {
                    // handle wrap-around
                    ptr = 0;
                }
            }
        }

        public int getEventCount() {
            return this.eventCount;
        }
    }

    /**
     * maxEventCount sets the ring length, and maxTotalSize is the character budget shared by all
     * queued events.
     */
    public static EventSubmissionQueue make(final int maxEventCount, final long maxTotalSize, final int minBatchEventCount, final int minBatchSize, final long maxBufferingTimeMs, final int maxBatchEventCount,
        final long maxBatchSize, final Logger logger) {

        return new BoundedEventQueue(new String[maxEventCount], maxTotalSize, minBatchEventCount, minBatchSize, maxBufferingTimeMs, maxBatchEventCount, maxBatchSize, logger);
    }
}
