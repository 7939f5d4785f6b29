package valvirel.core.ai.configuration;

/**
 * The rules configuration file, which the agent may rewrite (e.g. with rules from the controller).
 */
public interface RuleConfigurationFile
{

	/**
	 * @param callback run whenever the content of the rules configuration changes
	 */
	public void addContentChangeListener( Runnable callback );

}
