package valvirel.core.ai.configuration;

/**
 * The agent's id (assigned by the controller) and name.
 */
public interface AgentIdentity
{

	public String getId();


	public String getName();

}
