/*
 * Filters log lines by level against three startup flags and prints the lines that pass to the
 * configured error stream.
 */
package oceanic.logger;

import java.io.PrintStream;
import java.util.logging.Level;

import oceanic.configuration.Configuration;

class ConsoleLoggerOutput implements LoggerOutput {

	private final boolean isDebugMc;
	private final boolean showStart;
	private final boolean hideStart;

	public ConsoleLoggerOutput(boolean isDebugMc, boolean showStart, boolean hideStart) {
		this.isDebugMc = isDebugMc;
		this.showStart = showStart;
		this.hideStart = hideStart;
	}

	/**
	 * Levels not named here, such as FINE or FINEST, fall to the last branch. For example,
	 * hideStart true with showStart false hides WARNING and INFO, and setting showStart brings
	 * them back.
	 */
	boolean shouldPrintToConsole(Level level) {
		if(Level.OFF == level || Level.ALL == level)
			// OFF and ALL are not levels of a message
			throw new IllegalArgumentException("unsupported logging level " + level);
		
		else if(Level.SEVERE == level)
				// All the time
				return true;
		
			else if(Level.WARNING == level || Level.INFO == level)
				// Not when hiding started
				return !hideStart || showStart;
			
			else if(Level.CONFIG == level)
				// Startup messages and above
				return showStart;
			
			else 
				// Debugging
				return showStart && isDebugMc;
	}

	@Override
	public void println(String line, Level level) {
		if(!shouldPrintToConsole(level))
			return;
		
		// The line separator is added only when missing, and the stream is flushed so each line
		// appears at once.
		if (!line.endsWith(Logger.LINE_SEPARATOR))
			line = line.concat(Logger.LINE_SEPARATOR);
		PrintStream systemErr = Configuration.getSystemErr();
		systemErr.print(line);
		systemErr.flush();
	}
}
