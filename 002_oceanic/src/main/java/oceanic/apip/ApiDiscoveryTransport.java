package oceanic.apip;

import java.io.IOException;
import java.util.Collection;

import oceanic.connectivity.ClientErrorException;

/**
 * A transport for API discovery messages.
 */
public interface ApiDiscoveryTransport {
	/**
	 * Sends specified messages to remote Portal.
	 * 
	 * @param messages messages that are being sent
	 * @throws ClientErrorException if client error data was received during sending
	 * @throws IOException if sending failed
	 */
	void sendApiDiscoveryRequest(Collection<String> messages) throws ClientErrorException, IOException;
}
