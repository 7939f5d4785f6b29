package valvirel.core.ai;

/**
 * Service provider of the agent's capabilities.
 *
 * @see AgentInterface
 * @see Capabilities
 */
public interface AgentInterfaceSpi
{

	/**
	 * @return the implementation of the capability, or null if the provider has none
	 */
	public <T> T getCapability( Capability<T> capability );

}
