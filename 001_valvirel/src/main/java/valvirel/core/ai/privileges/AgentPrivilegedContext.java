package valvirel.core.ai.privileges;

/**
 * The agent's privileged context: marks the current thread while the agent itself works, so its own operations
 * are not subject to the rules. Contexts nest: each start is matched by an end.
 */
public interface AgentPrivilegedContext
{

	public void startPrivilegedContext();


	public void endPrivilegedContext();


	public boolean isInPrivilegedContext();

}
