/*
 * Counts the bytes sent to the portal for each message type and passes log messages to an
 * observer. Messages logged before any observer is set wait in a queue. log and setLoggingObserver
 * share the instance lock, so each message is either queued and later replayed in order, or
 * delivered directly. Each message reaches the observer as an Object array of the level's int
 * value and the text, with a null Observable.
 */
package oceanic.metrics;

import java.util.ArrayList;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.logging.Level;

public class DefaultMetricsReporter {

    public static final DefaultMetricsReporter INSTANCE = new DefaultMetricsReporter();

    /**
     * Holds messages logged while no observer is set; it is emptied once they are replayed.
     */
    private final ArrayList<Object[]> queuedMessages = new ArrayList<>();
    private Observer loggingObserver;

    public enum PortalMessageType {
        JSON_EVENT,
        ES_EVENT,
        API_DISCOVERY
    }

    /**
     * @return the number of bytes sent to the portal, indexed by message type ordinal
     */
    public AtomicLongArray getPortalBytesSent() {
        return portalTotalBytesSent;
    }

    public synchronized void setLoggingObserver(Observer observer) {
        // Once an observer has been set, later calls change nothing, so the first observer keeps
        // receiving every message.
        if (loggingObserver == null) {
            loggingObserver = observer;
            // send all queued messages...
            for (Object[] arg : queuedMessages) {
                observer.update(null, arg);
            }
            queuedMessages.clear();
        }
    }

    // total number of bytes sent to the portal
    private final AtomicLongArray portalTotalBytesSent = new AtomicLongArray(PortalMessageType.values().length);

    public void reportPortalBytesSent(long bytesSent, PortalMessageType messageType) {
        // The message type's ordinal selects the slot in an array sized to the enum, so ES_EVENT,
        // the second constant, adds to index 1. addAndGet is atomic, so this method needs no lock.
        portalTotalBytesSent.addAndGet(messageType.ordinal(), bytesSent);
    }

    public synchronized void log(Level level, String message) {
        Object[] arg = new Object[]{level.intValue(), message};
        if (loggingObserver == null) {
            queuedMessages.add(arg);
        } else {
            loggingObserver.update(null, arg);
        }
    }
}
