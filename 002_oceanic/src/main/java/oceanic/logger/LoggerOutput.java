package oceanic.logger;

import java.util.logging.Level;

/**
 * A destination that log lines are written to.
 */
interface LoggerOutput {
	
	/**
	 * Each implementation decides per level whether to write the line.
	 */
	void println(String line, Level level);
}
