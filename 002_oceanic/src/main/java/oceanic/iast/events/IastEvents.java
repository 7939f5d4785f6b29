package oceanic.iast.events;

import oceanic.iast.events.queue.BoundedEventQueue;

/**
 * The events.common capability of the IAST agent: each security event of the core is written to the IAST event
 * file and put on the queue that the {@link EventUploader} sends to the findings server.
 */
public final class IastEvents {

    private final IastFileEventLogger fileEventLogger;
    private final BoundedEventQueue uploadQueue;

    public IastEvents(final IastFileEventLogger fileEventLogger, final BoundedEventQueue uploadQueue) {
        this.fileEventLogger = fileEventLogger;
        this.uploadQueue = uploadQueue;
    }

    public void cefEvent(final String message, final String[] headers, final String[][] extensions) {
        this.fileEventLogger.cefEvent(message, headers, extensions);
        this.uploadQueue.cefEvent(message, headers, extensions);
    }
}
