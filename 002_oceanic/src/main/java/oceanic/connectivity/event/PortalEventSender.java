/*
 * Posts one node's events to the Web Portal through the portal transporter and returns the
 * response's OK flag as the send result. A response that is not OK also logs a fixed severe
 * message. IOExceptions from the transporter pass straight to the caller.
 */
package oceanic.connectivity.event;

import java.io.IOException;

import oceanic.connectivity.portal.PortalEventsTransporter;
import oceanic.events.SecurityEvent;
import oceanic.logger.Logger;
import oceanic.portal.messages.EventsInFormatV1BulkPureJsonResponseMessage;

public final class PortalEventSender implements EventSender {

    private final PortalEventsTransporter transporter;
    private final Logger logger;

    public PortalEventSender(PortalEventsTransporter transporter, Logger logger) {
        this.transporter = transporter;
        this.logger = logger;
    }

    @Override
    public boolean send(
            String nodeId,
            Iterable<SecurityEvent> events,
            int sizeHint
    ) throws IOException {

        EventsInFormatV1BulkPureJsonResponseMessage response =
                transporter.postEventsToPortal(nodeId, events, sizeHint);

        if (!response.isOK()) {
            logDeliveryFailures();
        }

        return response.isOK();
    }

    /**
     * The logged message is fixed and carries no detail from the response.
     */
    private void logDeliveryFailures() {
        logger.severe("Security event delivery to Web Portal failed.");
    }

}
