package valvirel.core.ai.apip;

/**
 * Whether an API discovery is requested, and for which node.
 */
public interface ApiDiscoveryRequestStatus
{

	public boolean shouldDiscover();


	/**
	 * @return the id of the node the discovery is made for, or null while the node is not registered
	 */
	public String getNodeId();


	/**
	 * @param callback run whenever the request status changes
	 */
	public void addChangeListener( Runnable callback );

}
