package oceanic.iast.events.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import oceanic.iast.events.EventBatch;
import oceanic.iast.events.EventSubmissionQueue;
import oceanic.logger.Logger;

/** How the upload queue makes batches, keeps events until they are uploaded, and bounds what it holds. */
public class BoundedEventQueueTest {

    public static EventSubmissionQueue put(EventSubmissionQueue queue, String... messages) {
        for (String message : messages) {
            ((BoundedEventQueue) queue).cefEvent(message, new String[0], new String[0][]);
        }
        return queue;
    }

    public static String contents(EventBatch batch) throws IOException {
        StringWriter events = new StringWriter();
        batch.writeTo(events);
        return events.toString();
    }

    @Test
    void batchesOfAtMostTheMaxEventCountStayQueuedUntilRemoved() throws IOException {
        // at most 4 events; 2 events make a batch, and a batch holds at most 2
        EventSubmissionQueue queue = put(BoundedEventQueue.make(4, 1000, 2, 1000, 60000, 2, 1000, Logger.NOOP), "a", "b", "c");

        assertEquals("a\nb\n", contents(queue.pollEvents()));
        assertEquals("a\nb\n", contents(queue.getRetryEvents()));
        queue.removeEvents(2);
        put(queue, "d", "e", "f", "full");
        assertEquals("c\nd\n", contents(queue.pollEvents()));
        queue.removeEvents(2);
        assertEquals("e\nf\n", contents(queue.getRetryEvents()));
        queue.removeEvents(2);
        assertNull(queue.getFinalEvents()); // "full" came when 4 events were queued
    }

    @Test
    void batchesOfAtMostTheMaxBatchSizeButALargerEventGoesAlone() throws IOException {
        // at most 20 characters queued, 5 a batch
        EventSubmissionQueue queue = put(BoundedEventQueue.make(10, 20, 1, 1000, 60000, 10, 5, Logger.NOOP), "abc", "de", "fghijklm", "n");

        assertEquals("abc\nde\n", contents(queue.pollEvents()));
        queue.removeEvents(2);
        put(queue, "opqrstuvw", "too large"); // 11 characters left
        assertEquals("fghijklm\n", contents(queue.pollEvents()));
        queue.removeEvents(1);
        assertEquals("n\n", contents(queue.pollEvents()));
        queue.removeEvents(1);
        assertEquals("opqrstuvw\n", contents(queue.pollEvents()));
        queue.removeEvents(1);
        assertNull(queue.getFinalEvents());
    }

    @Test
    void aSmallBatchIsSentAfterTheMaxBufferingTime() throws IOException {
        EventSubmissionQueue queue = put(BoundedEventQueue.make(10, 1000, 10, 1000, 200, 10, 1000, Logger.NOOP), "a");

        long start = System.currentTimeMillis();
        assertEquals("a\n", contents(queue.pollEvents()));
        assertTrue(System.currentTimeMillis() - start >= 200);
    }

    @Test
    void atShutdownNoMoreEventsAreTakenAndTheQueuedOnesAreFinal() throws IOException {
        EventSubmissionQueue queue = put(BoundedEventQueue.make(10, 1000, 1, 1000, 60000, 10, 1000, Logger.NOOP), "a");

        queue.shutdown();
        put(queue, "after shutdown");
        assertNull(queue.pollEvents());
        assertNull(queue.getRetryEvents());
        assertEquals("a\n", contents(queue.getFinalEvents()));
        queue.removeEvents(1);
        assertNull(queue.getFinalEvents());
    }
}
