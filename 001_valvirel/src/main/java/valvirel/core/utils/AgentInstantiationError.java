package valvirel.core.utils;

/**
 * An error raised during the agent's initialization.
 */
public class AgentInstantiationError extends AssertionError
{
	/**
	 * Extends AssertionError, so it is an Error and passes through catch(Exception) handlers.
	 */
	public AgentInstantiationError()
	{
	}

	public AgentInstantiationError(String message)
	{
		super(message);
	}
}
