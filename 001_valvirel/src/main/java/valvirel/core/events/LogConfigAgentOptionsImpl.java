/*
 * Reads the logging settings from AgentOptions and checks them before LogConfig.create hands them
 * out. The getters resolve each option on every call, substituting defaults for unset nullable
 * values and absolutizing the file name. The nested Validator runs its checks in a fixed order and
 * stops at the first bad value by throwing InvalidLogPropertyException with a message naming the
 * option.
 */
package valvirel.core.events;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import valvirel.core.agent.AgentInitializationSteps;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.FixedNullableOptionValue;
import valvirel.core.agent.config.OptionValue;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.utils.StringUtils;

class LogConfigAgentOptionsImpl extends LogConfig {

	private final AgentOptions options;

	public LogConfigAgentOptionsImpl(final AgentOptions options) {
		this.options = options;
	}
	
	/**
	 * Gatekeeper for create: if this is false no validation runs and no config is produced.
	 */
	boolean arePropertiesSpecifiedByUser() {
		return shouldLogLocally() || shouldLogRemotely();
	}
	
	void validate() throws InvalidLogPropertyException {
		Validator.validate(options, this);
	}
	
	@Override
	public String getMaxFileSize() {
		return options.get(UserOptionsAgentConfig.LOG_FILE_MAXSIZE_BYTES).getValue();
	}
	
	@Override
	public Integer getNullableMaxBackupIndex() {
		return options.get(UserOptionsAgentConfig.NULLABLE_LOG_FILE_MAXINDEX).getValue();
	}
	
	/**
	 * An unset index yields the option's default value rather than null.
	 */
	@Override
	public int getMaxBackupIndex() {
		FixedNullableOptionValue<Integer> nullableMaxBackupIndexOption = 
				options.get(UserOptionsAgentConfig.NULLABLE_LOG_FILE_MAXINDEX);
		
		return nullableMaxBackupIndexOption.getValue() == null ? 
				nullableMaxBackupIndexOption.getDefaultValue() : 
					nullableMaxBackupIndexOption.getValue();
	}

	@Override
	public boolean getRotateDaily() {
		FixedNullableOptionValue<Boolean> nullableRotateDailyOption = 
				options.get(UserOptionsAgentConfig.NULLABLE_LOG_FILE_ROTATEDAILY);
		
		return nullableRotateDailyOption.getValue() == null ? 
				nullableRotateDailyOption.getDefaultValue() : 
					nullableRotateDailyOption.getValue();
	}
	
	@Override
	public String getRemoteHost() {
		return options.get(UserOptionsAgentConfig.LOG_HOST).getValue();
	}
	
	@Override
	public String getFileName() {
		// Relative names resolve against USER_DIR, e.g. logs/sec.log becomes
		// USER_DIR/logs/sec.log; blank yields an empty string, which makes shouldLogLocally false.
		String logFileName = options.get(UserOptionsAgentConfig.LOG_FILE).getValue();
		if (StringUtils.isBlank(logFileName)) {
			return "";
		}
		File logFile = new File(logFileName);
		if (!logFile.isAbsolute()) {
			return new File(AgentInitializationSteps.USER_DIR, logFileName).getAbsolutePath();
		}
		return logFileName;
	}
	
	public boolean isFileNameSpecifiedByUser() {
		String logFileName = options.get(UserOptionsAgentConfig.LOG_FILE).getValue();
		return !StringUtils.isBlank(logFileName);
	}
	
	static class Validator {

		/**
		 * The checks run in this order and the first one that throws ends validation, so only one
		 * problem is reported per run.
		 */
		static void validate(AgentOptions options, LogConfigAgentOptionsImpl logConfig) throws InvalidLogPropertyException {
			validateRotateDaily(options, logConfig);
			validateMaxFileSize(options, logConfig);
			validateLogMode(options, logConfig);
			validateFileName(options, logConfig);
			validateMaxBackupIndex(options, logConfig);
		}

		private static void validateRotateDaily(AgentOptions options, LogConfigAgentOptionsImpl logConfig) 
				throws InvalidLogPropertyException {
			
			FixedNullableOptionValue<Boolean> rotateDailyOption = 
					options.get(UserOptionsAgentConfig.NULLABLE_LOG_FILE_ROTATEDAILY);
			
			// An explicitly unset rotate-daily option is rejected even though getRotateDaily would
			// fall back to a default.
			if (rotateDailyOption.getValue() == null) {
				throwInvalidValue(rotateDailyOption);
			}
		}

		private static void validateFileName(AgentOptions options, LogConfigAgentOptionsImpl logConfig) 
				throws InvalidLogPropertyException {
			
			final String fileName = logConfig.getFileName();
	        if (StringUtils.isBlank(fileName)) {
	            return;
	        }
	        final File file = new File(fileName);
	        // A directory path is rejected outright; an existing file only needs to be writable.
	        if (file.isDirectory()) {
	        	throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_FILE));
	        }
	        if  (file.exists()) {
	            if (!file.canWrite()) {
	            	throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_FILE));
	            }
	            else {
	                return;
	            }
	        }
	        // For a file not yet created, the nearest existing ancestor must be writable, e.g. for
	        // /a/b/c.log with only /a present, /a is tested; with no existing ancestor USER_DIR is
	        // tested instead.
	        File parentFile = file.getParentFile();
	        while (parentFile != null && !parentFile.exists()) {
	            parentFile = parentFile.getParentFile();
	        }
	        if (parentFile == null) {
	            parentFile = AgentInitializationSteps.USER_DIR;
	        }
	        if  (!parentFile.canWrite()) {
	        	throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_FILE));
	        }
		}

		static void validateMaxFileSize(AgentOptions options, LogConfigAgentOptionsImpl logConfig) 
				throws InvalidLogPropertyException {
			
			boolean isRotateDaily = logConfig.getRotateDaily();
			// Only the exact string 10MB counts as the default, so a rotate-daily setup that sets
			// any other size string, even 10mb, is refused.
			boolean isNotDefaultLogFileMaxSize = 
					!"10MB".equals(
							options.get(UserOptionsAgentConfig.LOG_FILE_MAXSIZE_BYTES).getValue());
			
			if (isRotateDaily && isNotDefaultLogFileMaxSize) {
				throwNotAllowedWhenRotateDaily(options, options.get(UserOptionsAgentConfig.LOG_FILE_MAXSIZE_BYTES));
			}

			final String maxFileSize = logConfig.getMaxFileSize();
			if (maxFileSize == null) {
				return;
			}
			// The text before the first KB, MB or GB must parse as a long: 512kb passes as 512 and
			// 2048 passes as is, while 1.5GB fails.
			String u = maxFileSize.trim().toUpperCase();
			int idx;
			if ((idx = u.indexOf("KB")) != -1) {
				u = u.substring(0, idx);
			} else if ((idx = u.indexOf("MB")) != -1) {
				u = u.substring(0, idx);
			} else if ((idx = u.indexOf("GB")) != -1) {
				u = u.substring(0, idx);
			}
			try {
				Long.valueOf(u).longValue();
			} catch (final NumberFormatException e) {
				throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_FILE_MAXSIZE_BYTES));
			}
		}

		static void validateMaxBackupIndex(AgentOptions options, LogConfigAgentOptionsImpl logConfig) 
				throws InvalidLogPropertyException {
			
			final boolean isRotateDaily = logConfig.getRotateDaily();
			final FixedNullableOptionValue<Integer> logFileMaxIndex = 
					options.get(UserOptionsAgentConfig.NULLABLE_LOG_FILE_MAXINDEX);
			boolean isMaxIndexSet = logFileMaxIndex.getValue() != null;

			// With daily rotation a set index is only reported to the console, not thrown, and the
			// remaining check is skipped; otherwise the index must be present and not negative.
			if (isRotateDaily && isMaxIndexSet) {
				ConsoleLogger.getInstance().severe(notAllowedConfigurationMessage(
						logFileMaxIndex, options.get(UserOptionsAgentConfig.NULLABLE_LOG_FILE_ROTATEDAILY)));
				return;
			}

			if (logFileMaxIndex.getValue() == null || logFileMaxIndex.getValue() < 0) {
				throwInvalidValue(logFileMaxIndex);
			}
		}

		private static void validateLogMode(AgentOptions options, LogConfigAgentOptionsImpl logConfig) 
				throws InvalidLogPropertyException {
			
			// Only the remote host has mode-specific checks; local settings are covered by the
			// other validators.
			if (logConfig.shouldLogRemotely()) {
				validateRemoteHost(options, logConfig);
			}
		}

		private static void validateRemoteHost(AgentOptions options, LogConfig logConfig) 
				throws InvalidLogPropertyException {
			
			final String remoteHost = logConfig.getRemoteHost();

			// Accepted forms are host:port and prefix:host:port.
			if (!remoteHost.contains(":")) {
				throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_HOST), 
						"hostname and port must be separated by a colon (:)");
			}
			final String[] parts = remoteHost.split(":");
			String prefix = null;
			String host = "";
			String portStr = "";
			int idx = 0;
			switch (parts.length) {
				// Case 3 falls through to case 2 so host and port are read after the prefix, e.g.
				// tcp:host:514 gives prefix tcp, host host, port 514. Any other part count leaves
				// portStr empty, so host: (split drops the trailing empty part) or a:b:c:d fails
				// as a non-integer port.
				case 3:
					prefix = parts[idx++];
				case 2:
					host = parts[idx++];
					portStr = parts[idx];
					break;
			}

			int port = 0;
			try {
				port = Integer.parseInt(portStr);
			} catch (NumberFormatException e) {
				throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_HOST), 
						portStr + ": port number is not an integer");
			}
			if (port < 1 || port > 65535) {
				throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_HOST), 
						"port number must be in the range 1-65535");
			}

			String ip = null;
			try {
				// An unresolved name leaves getAddress null, so getHostAddress throws and the
				// catch reports the option as invalid; resolution runs before the prefix check.
				final InetSocketAddress socketAddresse = new InetSocketAddress(host, port);
				final InetAddress iAddresse = socketAddresse.getAddress();
				ip = iAddresse.getHostAddress();
			} catch (final Exception e) {
				throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_HOST));
			}
			if (prefix != null && !prefix.equalsIgnoreCase("tcp")) {
				throwInvalidValue(options.get(UserOptionsAgentConfig.LOG_HOST), 
						"prefix must match 'tcp'");
			}
		}

		/**
		 * Both variants quote the raw option value and its full property name in the message.
		 */
		private static void throwInvalidValue(final OptionValue<?> optionValue, final String reason) throws InvalidLogPropertyException {
			throwInvalidLogPropertyException(String.format(
					"%s is not a valid value for %s. Reason: %s",
					optionValue.getValue(),
					optionValue.getFullPropertyName(),
					reason));
		}

		private static void throwInvalidValue(OptionValue<?> optionValue) throws InvalidLogPropertyException {
			throwInvalidLogPropertyException(String.format(
					"%s is not a valid value for %s",
					optionValue.getValue(),
					optionValue.getFullPropertyName()));
		}
		
		private static void throwNotAllowedWhenRotateDaily(AgentOptions options, OptionValue<?> optionValue) 
				throws InvalidLogPropertyException {
			
			throwNotAllowedConfiguration(optionValue, options.get(UserOptionsAgentConfig.NULLABLE_LOG_FILE_ROTATEDAILY));
		}

		private static void throwNotAllowedConfiguration(OptionValue<?> optionValue, OptionValue<?> condition) 
				throws InvalidLogPropertyException {
			throwInvalidLogPropertyException(notAllowedConfigurationMessage(optionValue, condition));
		}
		
		/**
		 * Gives text such as "X should not be defined when Y is set to true", built from the two
		 * options' property names and the condition's value.
		 */
		private static String notAllowedConfigurationMessage(OptionValue<?> optionValue, OptionValue<?> condition) {
			return String.format("%s should not be defined when %s is set to %s",
											optionValue.getFullPropertyName(),  
											condition.getFullPropertyName(),
											condition.getValue());
		}
		
		/**
		 * Callers treat these helper calls as ending the check; code after them runs only on valid
		 * input because this always throws.
		 */
		private static void throwInvalidLogPropertyException(String message) throws InvalidLogPropertyException {
			throw new InvalidLogPropertyException(message);
		}
	}
}
