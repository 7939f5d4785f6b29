package oceanic.apip;

/**
 * Provides information about the state of API discovery and delivery.
 */
public interface ApiDiscoveryAndDeliveryStatus {
	/**
	 * Returns timestamp, at which API discovery was last started.
	 * If discovery has never been attempted, returns 0.
	 * 
	 * @return system timestamp, at which API discovery was last started
	 */
	long getDiscoveryTimestamp();
		
	
	/**
	 * Returns current status of API discovery and delivery.
	 * 
	 * @return current status of API discovery and delivery
	 */
	DiscoveryStatus getDiscoveryStatus();
}
