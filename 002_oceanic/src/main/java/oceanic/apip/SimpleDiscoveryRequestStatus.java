package oceanic.apip;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Simple status that indicates whether API discovery should be performed.
 */
public class SimpleDiscoveryRequestStatus {
	/**
	 * Listeners that will be fired when status will change.
	 * 
	 * Needed, to inform event listener that discovery may be started,
	 * when OK confirmation from portal arrives.
	 */
	private final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();
	
	/** Indicates whether discovery should be performed. */
	private volatile boolean shouldDiscover;

	/** Node id that will be used for API discovery. */
	private volatile String nodeId;
	
	/**
	 * Constructs a simple discovery status holder.
	 */
	public SimpleDiscoveryRequestStatus() { }
	
	/**
	 * Returns true, if API discovery should be performed.
	 * 
	 * @return true, if API discovery should be performed.
	 */
	public boolean shouldDiscover() {
		return shouldDiscover;
	}
	
	/**
	 * Returns node id, which should be used for API discovery.
	 * 
	 * @return node id to use for API discovery
	 */
	public String getNodeId() {
		return nodeId;
	}
	
	/**
	 * Adds listener to status changes.
	 * 
	 * @param callback the listener that will be notified, when
	 *                 status change will occur.
	 */
	public void addChangeListener(Runnable callback) {
		// Safe to add while listeners are firing: the copy-on-write list iterates over a snapshot,
		// so the new listener runs from the next change on.
		listeners.add(callback);
	}
	
	/**
	 * Toggles the status.
	 * 
	 * Called, when node status response arrives.
	 * 
	 * @param shouldDiscover whether API discovery should be performed
	 */
	public void setShouldDiscover(boolean shouldDiscover) {
		// Stored before listeners fire, so they read the new value.
		this.shouldDiscover = shouldDiscover;
		fireListeners();
	}
	
	/**
	 * Sets node id to use for API discovery.
	 *
	 * @param nodeId node id to use for API discovery
	 */
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
		fireListeners();
	}

	/**
	 * Calls listeners, when status changes.
	 */
	private void fireListeners() {
		// Runs on the caller's thread on every setter call, even when the value is unchanged. An
		// exception from one listener skips the rest and reaches the setter's caller.
		for (Runnable listener : listeners) {
			listener.run();
		}
	}
}
