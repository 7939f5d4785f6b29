/*
 * Sends each line to a console output, an optional debug file and the default metrics reporter,
 * with flags read from agent properties. Error reporting turns a throwable into either its
 * innermost cause's message or a full stack trace. It then adds a fixed error count line and a
 * contact hint.
 */
package oceanic.logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Level;

import oceanic.Messages;
import oceanic.MessagesWhitelabel;
import oceanic.metrics.DefaultMetricsReporter;
import oceanic.properties.AgentProperties;
import oceanic.properties.AgentProperty;
import oceanic.properties.PropertyValue;

public class AgentLogger extends Logger {
	final private static UnknownError UNKNOWN_ERROR = new UnknownError("Unknown Oceanic Error");

	public static AgentLogger createDefault(AgentProperties agentProperties, String pid) {
		// Boolean.parseBoolean yields true only for "true" in any letter case, so a missing value
		// reads as false.
		return new AgentLogger(
			Boolean.parseBoolean(agentProperties.getValue(AgentProperty.DEBUG_MC)),
			Boolean.parseBoolean(agentProperties.getValue(AgentProperty.SHOW_START)),
			Boolean.parseBoolean(agentProperties.getValue(AgentProperty.HIDE_START)),
			agentProperties.get(AgentProperty.DEBUG_TRANSPORT_FILE),
			pid);
	}

	private final boolean isDebugMc;
	private final boolean showStart;
	private final ConsoleLoggerOutput consoleLoggerOutput;
	private final LoggerOutput fileLoggerOutput;

	private AgentLogger(boolean isDebugMc, boolean showStart, boolean hideStart, PropertyValue debugFilePathPropertyValue, String pid) {
		this.isDebugMc = isDebugMc;
		this.showStart = showStart;
		
		this.consoleLoggerOutput = new ConsoleLoggerOutput(isDebugMc, showStart, hideStart);
		this.fileLoggerOutput = FileLoggerOutput.configure(debugFilePathPropertyValue, pid);
	}
	
	/**
	 * Synchronized so that each line reaches console, file and metrics before another thread's
	 * line does.
	 */
	private synchronized void log(String line, Level level) {
		consoleLoggerOutput.println(line, level);
		fileLoggerOutput.println(line, level);
		DefaultMetricsReporter.INSTANCE.log(level, line);
	}
	
	@Override
	public void severe(Throwable error) {
		if(null == error) error = UNKNOWN_ERROR;

		String message = null;
		// With showStart on, the stack trace is always used. Otherwise the loop keeps the message
		// of the last cause in the chain even when that message is null, and a null message falls
		// back to the stack trace.
		if (!showStart) {
			// Report the message of the innermost cause
			for (Throwable cause = error; cause != null; cause = cause.getCause()) {
				message = cause.getMessage();
			}
		}
		if(message == null)
			message = stackTrace(error);
		severe(message);
	}

	private static String stackTrace(Throwable t) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		t.printStackTrace(new PrintStream(bout));
		return new String(bout.toByteArray());
	}
	
	@Override
	public void severe(String message) {
		// A null message is routed through UNKNOWN_ERROR, whose resulting text is never null, so
		// this recursion ends after one level.
		if (null == message) {
			severe(UNKNOWN_ERROR);
			return;
		}
		log(Messages.ERROR_PREFIX + message, SEVERE);
		log("1 error", SEVERE);
		StringBuilder errorMessage = new StringBuilder(MessagesWhitelabel.PLEASE_CONTACT);
		if(!showStart) {
			errorMessage.append(" " + MessagesWhitelabel.ENABLE_SHOW_START);
		}
		log(errorMessage.toString(), SEVERE);
	}
	
	@Override
	public void warning(String message) {
		log(Messages.WARNING_PREFIX.concat(message), WARNING);
	}
	
	@Override
	public void info(String message) {
		log(message, INFO);
	}
	
	@Override
	public void config(String message) {
		log(message, CONFIG);
	}
	
	@Override
	public void debug(String message) {
		// Logged at FINEST, which the console shows only when showStart and the debug flag are
		// both set.
		log("DEBUG " + message, FINEST);
	}
	
	@Override
	public void debugStackTrace(Throwable t) {
		log("DEBUG exception: " + t.getMessage() + "\n" + stackTrace(t), FINEST);
	}

	@Override
	public void prompt(String message) {
		log(message, SEVERE);
	}

	@Override
	public boolean isDebugMC() {
		return isDebugMc;
	}
}
