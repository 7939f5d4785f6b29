/*
 * Exposes the events transporter through the API discovery transport interface. Each batch of
 * discovery messages goes unchanged to sendApiDiscoveryMessage, and an IOException from it reaches
 * the caller.
 */
package oceanic.portal;

import java.io.IOException;
import java.util.Collection;

import oceanic.apip.ApiDiscoveryTransport;
import oceanic.connectivity.EventsTransporter;

final class ApiDiscoveryController implements ApiDiscoveryTransport {

    private final EventsTransporter eventsTransporter;

    ApiDiscoveryController(EventsTransporter eventsTransporter) {
        this.eventsTransporter = eventsTransporter;
    }

    @Override
    public void sendApiDiscoveryRequest(Collection<String> messages) throws IOException {
        eventsTransporter.sendApiDiscoveryMessage(messages);
    }
}
