package oceanic.iast.events;

import static oceanic.iast.events.queue.BoundedEventQueueTest.contents;
import static oceanic.iast.events.queue.BoundedEventQueueTest.put;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import oceanic.iast.events.queue.BoundedEventQueue;
import oceanic.logger.Logger;

/** How the uploader retries batches the findings server does not take, and what it does at shutdown. */
class EventUploaderTest {

    private final List<String> uploads = new CopyOnWriteArrayList<>();
    private volatile int failures; // the findings server fails that many uploads, then takes them
    private HttpServer findings;
    private URL url;

    @BeforeEach
    void startFindingsServer() throws Exception {
        findings = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        findings.createContext("/", exchange -> {
            uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(uploads.size() <= failures ? 503 : 200, -1);
            exchange.close();
        });
        findings.start();
        url = new URL("http://127.0.0.1:" + findings.getAddress().getPort() + "/");
    }

    @AfterEach
    void stopFindingsServer() {
        findings.stop(0);
    }

    @Test
    void aFailedBatchIsRetriedAsIsUntilTakenThenRemoved() throws Exception {
        failures = 2;
        EventSubmissionQueue queue = put(BoundedEventQueue.make(10, 1000, 2, 1000, 60000, 10, 1000, Logger.NOOP), "a", "b");

        EventUploader.start(url, "Basic YTpi", "org", 10, 40, queue, Logger.NOOP);

        await(() -> queue.getFinalEvents() == null);
        assertEquals(Collections.nCopies(3, "a\nb\n"), uploads);
    }

    @Test
    void atShutdownTheQueuedEventsAreTriedThreeTimesAndKept() throws Exception {
        failures = Integer.MAX_VALUE;
        EventSubmissionQueue queue = put(BoundedEventQueue.make(10, 1000, 1, 1000, 60000, 10, 1000, Logger.NOOP), "a");
        EventUploader uploader = EventUploader.start(url, "Basic YTpi", "org", 60000, 60000, queue, Logger.NOOP);
        await(() -> uploads.size() == 1);

        uploader.shutdownAndPushEvents();

        assertEquals(Collections.nCopies(4, "a\n"), uploads);
        assertEquals("a\n", contents(queue.getFinalEvents()));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
    }
}
