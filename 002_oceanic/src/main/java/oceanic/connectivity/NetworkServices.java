/*
 * Bundles the controller target, the message and events transporters, and the event sender into
 * one immutable holder.
 */
package oceanic.connectivity;

import oceanic.connectivity.event.EventSender;
import oceanic.connectivity.http.ApiConnectionTarget;

public final class NetworkServices {

    private final ApiConnectionTarget controllerTarget;
    private final MessageTransporter messageTransporter;
    private final EventsTransporter eventsTransporter;
    private final EventSender eventSender;

    /**
     * The constructor is package-private, so only code in this package can assemble the bundle;
     * every getter returns exactly the instance given here.
     */
    NetworkServices(ApiConnectionTarget controllerTarget,
                    MessageTransporter messageTransporter,
                    EventsTransporter eventsTransporter,
                    EventSender eventSender) {
        this.controllerTarget = controllerTarget;
        this.messageTransporter = messageTransporter;
        this.eventsTransporter = eventsTransporter;
        this.eventSender = eventSender;
    }

    public ApiConnectionTarget getControllerTarget() {
        return controllerTarget;
    }

    public MessageTransporter getMessageTransporter() {
        return messageTransporter;
    }

    public EventsTransporter getEventsTransporter() {
        return eventsTransporter;
    }

    public EventSender getEventSender() {
        return eventSender;
    }
}
