package oceanic.apip;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

import oceanic.connectivity.ClientErrorException;
import oceanic.events.EventsDispatcherConfiguration;

/**
 * Thread that sends API discovery messages to the server.
 */
final class RemoteDiscoverySender implements Runnable {
	/** Discovery messages. */
	private final List<String> messages;
	
	/**
	 * Listener that will be notified about successful or unsuccessful delivery.
	 */
	private final RemoteDiscoveryListener listener;
	
	/** A transport for sending discovery messages. */
	private final ApiDiscoveryTransport transport;
	
	/** Events dispatcher configuration. */
	private final EventsDispatcherConfiguration eventsDispatcherConfiguration;
	
	/** Current offset in messages list. */
	private int messageOffset;

	/**
	 * Constructs sender thread.
	 * 
	 * @param messages discovery messages
	 * @param listener listener that will be notified about successful or unsuccessful delivery
	 * @param transport a transport for sending discovery messages
	 * @param eventsDispatcherConfiguration events dispatcher configuration
	 */
	<T extends List<String> & RandomAccess>
			RemoteDiscoverySender(T messages, RemoteDiscoveryListener listener,
					ApiDiscoveryTransport transport, EventsDispatcherConfiguration eventsDispatcherConfiguration) {
		// The RandomAccess bound keeps size and subList cheap in the send loop. The list is kept
		// by reference, not copied.
		this.messages = messages;
		this.listener = listener;
		this.transport = transport;
		this.eventsDispatcherConfiguration = eventsDispatcherConfiguration;
	}
	
	/** {@inheritDoc} */
	@Override
	public void run() {
		try {
			while (messageOffset < messages.size()) {
			    // Batch size is read each round, so a size changed by a node status response
			    // applies to the next batch. With 25 messages and size 10, the batches are 10, 10
			    // and 5.
			    int batchSize = Math.min(eventsDispatcherConfiguration.getEventsBatchSize(), messages.size() - messageOffset);
			    List <String> batch = messages.subList(messageOffset, messageOffset + batchSize);
			    if (!sendMessage(batch)) {
			        // issue reporting is taken care of by sendMessage method
			        return;
			    }
			    // Advances only after a batch is accepted, so a retried batch is resent whole.
			    messageOffset += batchSize;
			}
			
			listener.setDeliverySuccessfull();
		} catch (Throwable ignored) {
			// Any unexpected error ends delivery as failed.
			listener.setDeliveryFailed();
		}
	}
	
	/**
	 * Sends a message with backoff, until it is delivered.
	 * 
	 * @param messages messages to send to the server
	 * 
	 * @return true if sending succeeded, false if there was a client error
	 */
	private boolean sendMessage(Collection<String> messages) {
		OperationBackoff backoff = new OperationBackoff();
		// An IOException retries without limit; only success or a client error leaves the loop.
		// Each batch starts a fresh backoff at 100 ms.
		while (true) {
			try {
				transport.sendApiDiscoveryRequest(messages);
				return true;
			} catch (ClientErrorException e) {
				listener.setDeliveryFailed();
				return false;
			} catch (IOException e) {
				backOff(backoff.next());
			}
		}
	}
	
	/**
	 * Waits for a while, when backoff happened.
	 */
	private static void backOff(int timeout) {
		long now = System.currentTimeMillis();
		long deadline = now + timeout;
		// Rechecks the clock so an interrupt never shortens the wait.
		while (now < deadline) {
			try {
				Thread.sleep(deadline - now);
			} catch (InterruptedException ignored) { }
			now = System.currentTimeMillis();
		}
	}
}
