package oceanic.apip;

/**
 * An status of API discovery and delivery.
 */
public enum DiscoveryStatus {
	/** Discovery and delivery has not been started yet. */
	NOT_STARTED,
	
	/** Delivery is going on. */
	DELIVERY_IN_PROGRESS,
	
	/** API delivery completed successfully. */
	SUCCESS,
	
	/** Failed to discover API endpoints. */
	DISCOVERY_FAILED,

	/** There were problems with delivery. */
	DELIVERY_FAILED;
	
	/**
	 * Returns true if the status will not change anymore.
	 * 
	 * @return true if the status is final
	 */
	public boolean isFinal() {
		// NOT_STARTED and DELIVERY_IN_PROGRESS are the only non-final states. Listeners check this
		// before they record a later outcome.
		return this == SUCCESS || this == DISCOVERY_FAILED || this == DELIVERY_FAILED;
	}
}
