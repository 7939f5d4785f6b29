/*
 * Sends API discovery endpoint lists and performs connectivity checks, with failures surfacing as
 * IOException.
 */
package oceanic.connectivity;

import java.io.IOException;
import java.util.Collection;

public interface EventsTransporter {

    void sendApiDiscoveryMessage(Collection<String> endpoints) throws IOException;

    void testConnectivity() throws IOException;
}
