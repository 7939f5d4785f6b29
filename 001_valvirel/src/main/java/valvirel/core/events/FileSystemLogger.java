package valvirel.core.events;

import valvirel.core.utils.StringUtils;

public abstract class FileSystemLogger {

	/**
	 * Logs the message to the FileSystem.
	 * The message will be formatted to conform to the Format defined in the LoggerAppender being used.
	 * Carriage return and line feed pairs are replaced by "\\r\\n".
	 * Line feeds ('0xa' chars) are replaced by "\\n".
	 * Tab seps ('0x9' chars) are replaced by "\\t".
	 * Other control characters are replaced by '_'.
	 * @param header the header to be logged.
	 * @param msg the message to be logged. If null message is logged as empty string.
	 */
	public abstract void log(String header, String msg);

	/**
	 * log is synchronized, so calls on one instance reach Log4J one at a time.
	 */
	private static final class DefaultFileSystemLogger extends FileSystemLogger {
		private final LogConfig logConfig;
		private final Log4J logger;

		private DefaultFileSystemLogger(final LogConfig logConfig, Log4J logger) {
			this.logConfig = logConfig;
			this.logger = logger;
		}

		@Override
		public synchronized void log(String header, String msg) {
			logger.log(logConfig, header, sanitize(msg));
		}
	}

	public static FileSystemLogger create(final LogConfig logConfig, Log4J logger) {
		// LogConfig.create returns null when logging is not configured or is invalid, so that case
		// gets the no-op logger.
		if (logConfig == null || logger == null) return NOOP;
		return new DefaultFileSystemLogger(logConfig, logger);
	}
	
	private static final char CONTROL_REPLACEMENT = '_';
	private static final String NEW_LINE_REPLACEMENT_UNIX = "\\n";
	private static final String NEW_LINE_REPLACEMENT_DOS = "\\r\\n";
	private static final String TAB_REPLACEMENT = "\\t";

	/**
	 * A FileSystemLogger implementation that does nothing.
	 */
	public static final FileSystemLogger NOOP = new FileSystemLogger() {

		/**
		 * Drops the message.
		 */
		@Override
		public void log(String header, String msg) {
		}
	};

	/**
	 * Example: "a\r\nb\tc" becomes the literal text a\r\nb\tc, written with backslashes and no
	 * real control characters.
	 */
	static String sanitize(final String msg) {
		if (msg == null) {
			return "";
		}
		// Replace \r\n before \n so the pair is kept together.
		final String escaped = msg
			.replace("\r\n", NEW_LINE_REPLACEMENT_DOS)
			.replace("\n", NEW_LINE_REPLACEMENT_UNIX)
			.replace("\t", TAB_REPLACEMENT);
		// This runs after escaping, so only the remaining control characters, such as a lone '\r',
		// become '_'.
		if (StringUtils.containsCntrlCharacters(escaped)) {
			return StringUtils.replaceCntrlCharacters(escaped, CONTROL_REPLACEMENT);
		}
		return escaped;
	}
}
