package valvirel.core.ai;

import java.util.Observer;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Required capability: both capability lists in Capabilities expect an implementation of it.
 */
public interface MetricsReporter
{

	public enum PortalMessageType
	{
		JSON_EVENT,
		LEGACY_EVENT,
		API_DISCOVERY
	}

	/**
	 * Returns the counters of bytes sent to the portal.
	 */
	public AtomicLongArray getPortalBytesSent();


	/**
	 * Sets the observer to be notified about logging changes.
	 */
	public void setLoggingObserver( Observer observer );

}
