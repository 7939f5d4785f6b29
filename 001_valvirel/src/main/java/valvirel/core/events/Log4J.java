/*
 * Sends sanitized security messages to a remote syslog logger, a local file logger, or both, as
 * LogConfig says. Each of the two shared loggers gets its appender lazily on the first message
 * routed to it, and the static flags keep that setup from repeating. Messages pass through
 * SplitHeaderMessageLogger so the header travels beside the body instead of inside it.
 */
package valvirel.core.events;

import java.io.IOException;
import java.util.Enumeration;

import oceanic.log4j.Appender;
import oceanic.log4j.DailyRollingFileAppender;
import oceanic.log4j.FileAppender;
import oceanic.log4j.Level;
import oceanic.log4j.LogManager;
import oceanic.log4j.Logger;
import oceanic.log4j.RollingFileAppender;
import oceanic.log4j.SimpleLayoutNoLevel;
import oceanic.log4j.net.SyslogAppender;
import oceanic.log4j.spi.LoggingEvent;

import valvirel.core.logging.BuiltInSelfTest;

public class Log4J {
	/**
	 * Class.toString() yields "class valvirel.core.events.Log4J", so the two loggers get distinct
	 * names and thus separate appender lists.
	 */
	static final SplitHeaderMessageLogger LOCAL_LOGGER = new SplitHeaderMessageLogger(
		LogManager.getLogger("Local_" + Log4J.class));
	static final SplitHeaderMessageLogger REMOTE_LOGGER = new SplitHeaderMessageLogger(
		LogManager.getLogger("Remote_" + Log4J.class));
	private static boolean remoteLoggerConfigured;
	private static boolean localLoggerConfigured;

	/**
	 * If appender setup throws, such as an IOException from the file appender, its flag stays
	 * false and setup is retried on the next call; because both branches share one try, a remote
	 * failure also skips local logging for that message.
	 */
	synchronized void log(final LogConfig logConfig, String header, String msg) {
		try {
			if (logConfig.shouldLogRemotely()) {
				if (!remoteLoggerConfigured) {
					remoteLoggerConfigured = AppenderFactory.setUpRemoteLogger(REMOTE_LOGGER, logConfig);
				}
				REMOTE_LOGGER.log(header, msg);
			}
			if (logConfig.shouldLogLocally()) {
				if (!localLoggerConfigured) {
					localLoggerConfigured = AppenderFactory.setUpLocalLogger(LOCAL_LOGGER, logConfig);
				}
				LOCAL_LOGGER.log(header, msg);
			}
		} catch (Exception e) {
			BuiltInSelfTest.LOGGING.failIfEnabled(e, "Failed to log security message.");
		}
	}

	static abstract class AppenderFactory {

		static final String FILE_APPENDER_NAME = "fileAppender";
		static final String SYSLOG_APPENDER_NAME = "syslogAppender";

		static boolean setUpRemoteLogger(final SplitHeaderMessageLogger logger, LogConfig logConfig) {
			Appender appender = setUpSyslogAppender(logConfig);
			appender.setName(SYSLOG_APPENDER_NAME);
			logger.addAppender(appender);
			return true;
		}

		static boolean setUpLocalLogger(final SplitHeaderMessageLogger logger, LogConfig logConfig) throws IOException {
			Appender appender = setUpFileAppender(logConfig);
			appender.setName(FILE_APPENDER_NAME);
			logger.addAppender(appender);
			return true;
		}

		private static FileAppender setUpFileAppender(LogConfig logConfig) throws IOException {
			final String fileName = logConfig.getFileName();
			if (logConfig.getRotateDaily()) {
				return new DailyRollingFileAppender(new SimpleLayoutNoLevel(), fileName, "'.'yyyy-MM-dd");
			} else {
				RollingFileAppender fileAppender = new RollingFileAppender(new SimpleLayoutNoLevel(), fileName);
				// Negative backup counts are clamped, e.g. -3 becomes 0; the size string is passed
				// through unparsed.
				fileAppender.setMaxBackupIndex(Math.max(0, logConfig.getMaxBackupIndex()));
				fileAppender.setMaxFileSize(logConfig.getMaxFileSize());
				return fileAppender;
			}
		}

		private static SyslogAppender setUpSyslogAppender(LogConfig logConfig) {
			// The full option value, prefix and port included, goes to the appender unchanged.
			return new NoHeadersSyslogAppender(logConfig.getRemoteHost());
		}
	}

	static class SplitHeaderMessageLogger {

		private final Logger realLogger;

		SplitHeaderMessageLogger(final Logger l) {
			this.realLogger = l;
		}

		void addAppender(final Appender appender) {
			this.realLogger.addAppender(appender);
		}

		Enumeration<Appender> getAllAppenders() {
			return this.realLogger.getAllAppenders();
		}

		/**
		 * The header rides as an event property keyed by SYSLOG_HEADER, and callAppenders hands
		 * the event to the appenders with level ALL.
		 */
		void log(final String header, final String msg) {
			LoggingEvent loggingEvent = new LoggingEvent(Log4J.class.getName(), realLogger, Level.ALL, msg, null);
			loggingEvent.setProperty(SimpleLayoutNoLevel.SYSLOG_HEADER, header);
			this.realLogger.callAppenders(loggingEvent);
		}
	}
}
