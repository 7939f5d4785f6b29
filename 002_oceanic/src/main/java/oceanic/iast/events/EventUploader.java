/*
 * Runs a background loop that takes batches from an EventSubmissionQueue and sends each as UTF-8
 * text to a fixed URL, telling the queue to drop events only after a send succeeds. A failed send
 * enters a retry loop with randomized, growing delays that asks the queue for a batch again, since
 * the unremoved events are still at its head. shutdownAndPushEvents sets a shared flag under the
 * lock, which wakes any retry wait and stops the background loop. It then drains the rest of the
 * queue on the calling thread, with a bounded number of attempts per batch. The lock guards the
 * flag and makes the removal step and shutdown exclusive of each other.
 */
package oceanic.iast.events;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import oceanic.logger.Logger;

public final class EventUploader {
    
    /**
     * Consecutive failures tolerated for one final batch before shutdownAndPushEvents gives up;
     * the count resets after each successful batch.
     */
    private static final int MAX_SHUTDOWN_RETRIES = 3;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int IO_TIMEOUT_MS = 15000;
    private final URL serverAddress;
    private final String authorization;
    private final String orgId;
    private final int retryBase;
    private final int maxRetry;
    private final EventSubmissionQueue eventQueue;
    private final Logger logger;

    /**
     * Builds the uploader and starts its loop on a daemon thread, so that thread does not keep the
     * JVM alive; callers should invoke shutdownAndPushEvents to deliver whatever is still queued.
     */
    public static EventUploader start(final URL serverAddress, final String authorization, final String orgId,
        final int retryBase, final int maxRetry, final EventSubmissionQueue eventQueue, final Logger logger) {

        final EventUploader result = new EventUploader(serverAddress, authorization, orgId, retryBase, maxRetry, eventQueue, logger);

        final Thread th = new Thread( new Runnable() {
            @Override
            public void run() {

                result.uploadEvents();
            }
        });

        th.setDaemon(true);
        th.setName("Event uploader");
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();

        return result;
    }

    private final Random random = new Random();

    private final Object lock = new Object();

    /**
     * Guarded by lock; once set it is never cleared.
     */
    private boolean shuttingDown;

    private EventUploader(final URL serverAddress, final String authorization, final String orgId, final int retryBase, final int maxRetry, final EventSubmissionQueue eventQueue, final Logger logger) {

        this.serverAddress = serverAddress;
        this.authorization = authorization;
        this.orgId = orgId;
        this.retryBase = retryBase;
        this.maxRetry = maxRetry;
        this.eventQueue = eventQueue;
        this.logger = logger;
    }

    private void uploadEvents() {

        for (;;) {

            // Blocks inside the queue; null means the queue was shut down.
            final EventBatch batch = this.eventQueue.pollEvents();

            if (batch == null) {

                this.logger.debug("All events are uploaded successfully");
                return;
            }

            try {

                uploadBatch(batch);

            } catch (final IOException ee) {

                this.logger.severe("Failed to upload events " + ee.getMessage());
                this.logger.severe(ee);

                // retry keeps trying until one upload succeeds, after which this loop resumes
                // normal polling; it returns false on shutdown or when no events are left.
                if (!retry()) {
                    this.logger.info("Aborting retries due to shutdown");
                    return;
                }
            }
        }
    }

    private void uploadBatch(final EventBatch batch) throws IOException {

        final HttpURLConnection conn = (HttpURLConnection) this.serverAddress.openConnection();

        conn.setDoOutput(true);

        conn.addRequestProperty("Authorization", this.authorization);
        conn.addRequestProperty("Content-Type", "text/plain");
        conn.addRequestProperty("X-OrgId", this.orgId);

        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(IO_TIMEOUT_MS);

        conn.connect();

        // HttpURLConnection.getInputStream throws IOException for error status codes, so an HTTP
        // error skips the removal below and reaches the caller's retry path.
        try {

            final OutputStream os = conn.getOutputStream();

            try {

                final BufferedOutputStream bos = new BufferedOutputStream(os);

                try {

                    // Closing the writer flushes its encoder and the buffered stream into the
                    // request body before the response is requested.
                    final Writer w = new OutputStreamWriter(bos, "UTF-8");

                    try {

                        batch.writeTo(w);
                    } finally {

                        w.close();
                    }
                } finally {

                    bos.close();
                }
            } finally {

                os.close();
            }

            // Now we send the data
            conn.getResponseCode();

            // Consume the response
            conn.getInputStream().close();

        } finally {

            conn.disconnect();
        }

        // During shutdown the removal is left to shutdownAndPushEvents, which removes each final
        // batch itself after uploading it.
        synchronized(this.lock) {

            if (!this.shuttingDown) {

                this.eventQueue.removeEvents(batch.getEventCount());
            }
        }
    }

    private boolean retry() {

        // The first delay is uniform in [retryBase/2, retryBase + retryBase/2); for retryBase 1000
        // that is 500 to 1499 ms. retryBase must be positive for nextInt.
        int timeout = this.random.nextInt(this.retryBase) + this.retryBase / 2;

        for (;;) {

            this.logger.info("Retrying in " + timeout + "ms");

            // Wait for the retry timeout unless shutting down
            final long waitStart = System.currentTimeMillis();
            long elapsed = 0;

            // Waits in slices, so spurious wakeups and interrupts resume with the remaining time;
            // the notifyAll in shutdown ends the wait early.
            synchronized(this.lock) {

                while (elapsed < timeout && !this.shuttingDown) {

                    try {
                        this.lock.wait(timeout - elapsed);
                    } catch (final InterruptedException ignored) {

                    }

                    if (this.shuttingDown) {

                        return false;
                    }

                    elapsed = System.currentTimeMillis() - waitStart;
                }
            }

            // The failed events were not removed, so this batch starts at the same queue head and
            // resends them first.
            final EventBatch batch = this.eventQueue.getRetryEvents();

            if (batch == null) {

                // Shutting down or no events left
                return false;
            }

            try {

                uploadBatch(batch);
                return true;
            } catch (final IOException ee) {

                this.logger.severe("Failed to upload events " + ee.getMessage());
                this.logger.severe(ee);
                // The next delay grows to between 1.5 and 2.5 times the current one, capped at
                // maxRetry; from 1000 it becomes 1500 to 2499 ms, or maxRetry if that is smaller.
                timeout = Math.min(this.maxRetry, this.random.nextInt(timeout) + timeout + timeout / 2);
                continue;
            }
        }
    }

    public void shutdownAndPushEvents() {

        // Shutting down first stops the background loop from taking new batches and leaves
        // getFinalEvents as the only source.
        shutdown();

        EventBatch batch = this.eventQueue.getFinalEvents();

        int retryCount = 0;

        while (batch != null) {

            try {

                uploadBatch(batch);
                this.eventQueue.removeEvents(batch.getEventCount());
                batch = this.eventQueue.getFinalEvents();
                retryCount = 0;// reset retry count
            } catch (final IOException ee) {

                this.logger.severe("Failed to upload final events " + ee.getMessage());
                this.logger.severe(ee);

                // A failed batch is retried immediately with no delay; the third consecutive
                // failure abandons all remaining events.
                if (++retryCount < MAX_SHUTDOWN_RETRIES) {

                    continue;
                }
                this.logger.severe("Maximum number of retries reached for delivering final events");
                return;
            }
        }
    }

    /**
     * notifyAll wakes a retry wait on this lock, and the queue's own shutdown wakes a thread
     * blocked in pollEvents.
     */
    private void shutdown() {

        synchronized(this.lock) {

            this.shuttingDown = true;
            this.eventQueue.shutdown();
            this.lock.notifyAll();
        }
    }
}
