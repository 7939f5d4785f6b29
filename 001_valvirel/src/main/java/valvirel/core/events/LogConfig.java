/*
 * Describes where security logs go: a non-blank remote host turns on remote logging, a non-blank
 * file name turns on local logging.
 */
package valvirel.core.events;

import valvirel.core.Messages;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.utils.StringUtils;

public abstract class LogConfig {

	/**
	 * Returns null when neither destination is set, or when validation fails after a console
	 * warning; FileSystemLogger.create then falls back to NOOP.
	 */
	public static LogConfig create(final AgentOptions options) {
		LogConfigAgentOptionsImpl res = new LogConfigAgentOptionsImpl(options);
		if (res.arePropertiesSpecifiedByUser()) {
			try {
				res.validate();
				return res;
			} catch (InvalidLogPropertyException e) {
				ConsoleLogger.getInstance().warning(Messages.loggingPropertiesAreInvalid(e.getMessage()));
			}
		}
		return null;
	}

	public abstract String getRemoteHost();

	public abstract String getFileName();

	public abstract Integer getNullableMaxBackupIndex();

	public abstract int getMaxBackupIndex();

	public abstract String getMaxFileSize();

	public abstract boolean getRotateDaily();

	boolean shouldLogRemotely() {
		return !StringUtils.isBlank(getRemoteHost());
	}

	boolean shouldLogLocally() {
		return !StringUtils.isBlank(getFileName());
	}
}
