package valvirel.core.utils;

/**
 * 作用:在代理初始化过程中引发的一个错误。
 */
public class AgentInstantiationError extends AssertionError
{
	public AgentInstantiationError()
	{
	}

	public AgentInstantiationError(String message)
	{
		super(message);
	}
}
