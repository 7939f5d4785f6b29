package oceanic.apip;

import java.util.ArrayList;
import java.util.Collection;

import oceanic.Messages;
import oceanic.events.EventsDispatcherConfiguration;

/**
 * An object that receives discovery events and sends them to remote location.
 * 
 * Delay between discovery completion time and time, at which first message will actually
 * be sent may be introduced, because the listener only can send the messages through
 * a transport, when transport will become available. 
 */
public class RemoteDiscoveryListener implements ApiDiscoveryAndDeliveryStatus {
	/**
	 * Object used to synchronize access to mutable state.
	 */
	private final Object lock = new Object();
	
	/** Thread that sends messages. */
	private Thread sender;

	/** Transport that will be used to send collected messages. */
	private volatile ApiDiscoveryTransport transport;
	
	/**
	 * Messages, which couldn't be sent yet, not more the most recently set up
	 * event transport.
	 */
	private ArrayList<String> messages;
	
	/** Timestamp, at which API discovery was last started. */
	private volatile long discoveryTimestamp;
	
	/** Discovery and delivery status. */
	private volatile DiscoveryStatus status;
	
	/** Events dispatcher configuration. */
	private final EventsDispatcherConfiguration eventsDispatcherConfiguration;
	
    /**
     * Creates a new listener for API discovery and delivery messages.
     *
     * @param eventsDispatcherConfiguration API discovery and delivery configuration
     * @return a Remote discovery listener
     */	
    public static RemoteDiscoveryListener newInstance(EventsDispatcherConfiguration eventsDispatcherConfiguration) {
        return new RemoteDiscoveryListener(eventsDispatcherConfiguration);
    };

	/**
	 * Constructs a new listener for API discovery and delivery messages.
	 * 
	 * @param eventsDispatcherConfiguration API discovery and delivery configuration
	 */
	private RemoteDiscoveryListener(final EventsDispatcherConfiguration eventsDispatcherConfiguration) {
		this.eventsDispatcherConfiguration = eventsDispatcherConfiguration;
		status = DiscoveryStatus.NOT_STARTED;
	}
	
	/**
	 * Sets up an event transport, which will be used to send collected API discovery and delivery messages.
	 * 
	 * Only first call to this method has any effect, other calls are ignored.
	 * 
	 * @param trasport a transport, which will be used to send collected API discovery and delivery messages.
	 */
	public void setEventTransport(ApiDiscoveryTransport trasport) {
		synchronized (lock) {
			// A transport is taken only while the field is null. Starting a sender clears the
			// field, so a call made after that is accepted again.
			if (this.transport != null) {
				return;
			}
				
			this.transport = trasport;
			startSenderIfReady();
		}
	}

	/**
	 * Records the start of API discovery.
	 * 
	 * @param discoveryTimestamp timestamp, at which discovery was started
	 */
	public void discoveryStarted(long discoveryTimestamp) {
		synchronized (lock) {
			// Set without checking isFinal, so a new round replaces the final status of an earlier
			// one.
			status = DiscoveryStatus.DELIVERY_IN_PROGRESS;
		}
		this.discoveryTimestamp = discoveryTimestamp;
	}

	/**
	 * Stores discovered endpoints and starts sending them, when transport is available.
	 * 
	 * @param discoveredEndpoints discovered endpoints
	 */
	public void discoveryCompleted(Collection<String> discoveredEndpoints) {
		synchronized (lock) {
			// An empty result is success at once, with no sender started and no transport needed.
			if (discoveredEndpoints.isEmpty()) {
				status = DiscoveryStatus.SUCCESS;
				return;
			}
			
			// An ArrayList meets the sender's List and RandomAccess bound. A second completion
			// before sending replaces the unsent list.
			messages = new ArrayList<String>(discoveredEndpoints);
			startSenderIfReady();
		}
	}

	/**
	 * Sets sender up, if both transport and messages are available.
	 */
	private void startSenderIfReady() {
		// Called under the lock by whichever of transport or messages arrives second. The first
		// arrival only stores its value.
		if (transport == null || messages == null) {
			return;
		}
		
		sender = new Thread(new RemoteDiscoverySender(messages, this, transport, eventsDispatcherConfiguration));
		// Both fields are cleared once handed over, so the same messages are not sent twice. A
		// later sender needs fresh messages and a fresh transport.
		messages = null;
		transport = null;
		// Daemon, so a sender still retrying does not keep the JVM alive.
		sender.setDaemon(true);
		sender.setName(Messages.API_DISCOVERY_THREAD_NAME);
		sender.start();
	}
	
	/**
	 * Records failure of API discovery.
	 * 
	 * @param t cause of the failure
	 */
	public void discoveryFailed(Throwable t) {
		synchronized (lock) {
			// Only a non-final status turns into DISCOVERY_FAILED.
			if (!status.isFinal()) {
				status = DiscoveryStatus.DISCOVERY_FAILED;
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public long getDiscoveryTimestamp() {
		return discoveryTimestamp;
	}
	
	/** {@inheritDoc} */
	@Override
	public DiscoveryStatus getDiscoveryStatus() {
		return status;
	}
	
	/**
	 * Sets discovery status to SUCCESS when sender thread finishes.
	 * 
	 * When discovery or discovery delivery had errors that was reported by other
	 * methods, method call does nothing.
	 */
	void setDeliverySuccessfull() {
		synchronized (lock) {
			if (!status.isFinal()) {
				status = DiscoveryStatus.SUCCESS;
			}
		}
	}
	
	/**
	 * Sets discovery status to DELIVERY_FAILED when delivery to the server failed.
	 * 
	 * When discovery or discovery delivery had errors that was reported by other
	 * methods, method call does nothing.
	 */
	void setDeliveryFailed() {
		synchronized (lock) {
			if (!status.isFinal()) {
				status = DiscoveryStatus.DELIVERY_FAILED;
			}
		}
	}
}
