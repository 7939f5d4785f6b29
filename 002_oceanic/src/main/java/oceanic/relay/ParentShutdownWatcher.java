package oceanic.relay;

import java.io.InputStream;

/**
 * Relay may become an orphan process if its parent dies, either unexpectedly (i.e. kill, kill -9, abnormal termination etc.)
 * or normally.
 * <p/>
 * This class listens to System.in; once it reaches end of stream, the parent is gone and the relay halts.
 */
class ParentShutdownWatcher implements Runnable {
    /**
     * The null check is not synchronized; calls from a single thread start at most one watcher.
     */
    private static Thread watcher;

    static void start() {
        if (watcher == null) {
            watcher = new Thread(new ParentShutdownWatcher());
            watcher.start();
        }
    }

    @Override
    public void run() {
        InputStream stdin = System.in;
        byte[] buffer = new byte[1024];
        while (true) {
            try {
                // What is read is discarded; only end of stream matters.
                int status = stdin.read(buffer);
                if (status < 0) {
                    shutdownNow();
                }
            } catch (Exception ignore) {
                // A failing read pauses one second before retrying, so errors do not spin the
                // loop.
                try {
                    Thread.sleep(1000);
                } catch (Throwable noop) {}
            }
        }
    }

    private static void shutdownNow() {
        // halt skips shutdown hooks, so the process ends even while non-daemon channel threads are
        // running.
        Runtime.getRuntime().halt(0);
    }
}
