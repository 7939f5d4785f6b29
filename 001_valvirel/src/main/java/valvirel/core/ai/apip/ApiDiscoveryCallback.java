package valvirel.core.ai.apip;

import java.util.Collection;

/**
 * Receives the progress and the result of an API discovery.
 */
public interface ApiDiscoveryCallback
{

	public void discoveryStarted( long discoveryTimestamp );


	/**
	 * @param discoveredEndpoints the discovered endpoints, each serialized as a JSON document
	 */
	public void discoveryCompleted( Collection<String> discoveredEndpoints );


	public void discoveryFailed( Throwable t );

}
