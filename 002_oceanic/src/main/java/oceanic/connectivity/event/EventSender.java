/*
 * Contract for delivering one node's batch of security events, given a size hint, and reporting
 * whether delivery succeeded.
 */
package oceanic.connectivity.event;

import java.io.IOException;

import oceanic.events.SecurityEvent;

public interface EventSender {

    boolean send(
            String nodeId,
            Iterable<SecurityEvent> events,
            int sizeHint
    ) throws IOException;

}
