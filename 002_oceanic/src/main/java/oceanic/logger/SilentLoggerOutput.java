/*
 * Discards every line; one shared instance serves as the fallback when file logging is off or
 * fails.
 */
package oceanic.logger;

import java.util.logging.Level;

class SilentLoggerOutput implements LoggerOutput {

	static LoggerOutput instance() {
		return LOGGER_OFF;
	}

	private static final LoggerOutput LOGGER_OFF = new SilentLoggerOutput(); 

	private SilentLoggerOutput() {
	}

	@Override
	public void println(String line, Level level) {		
	}
}
