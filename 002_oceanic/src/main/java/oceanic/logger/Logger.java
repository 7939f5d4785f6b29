/*
 * Base for the agent's loggers, defining message levels from severe errors down to debug output,
 * plus prompts and a debug flag query.
 */
package oceanic.logger;

import java.util.logging.Level;

public abstract class Logger {

	/**
	 * Aliases of java.util.logging levels that subclasses pass to their outputs.
	 */
	protected static final Level SEVERE = Level.SEVERE;
	protected static final Level WARNING = Level.WARNING;
	protected static final Level INFO = Level.INFO;
	protected static final Level CONFIG = Level.CONFIG;
	protected static final Level FINEST = Level.FINEST;
	
	/**
	 * Shared logger that discards every call and reports debug mode as off, for code that needs a
	 * Logger but no output.
	 */
	public static final Logger NOOP = new Logger() {
		@Override
		public void warning(String message) {
		}
		
		@Override
		public void severe(String message) {
		}
		
		@Override
		public void severe(Throwable error) {
		}
		
		@Override
		public void prompt(String message) {
		}
		
		@Override
		public boolean isDebugMC() {
			return false;
		}
		
		@Override
		public void info(String message) {
		}
		
		@Override
		public void debugStackTrace(Throwable t) {
		}
		
		@Override
		public void debug(String message) {
		}
		
		@Override
		public void config(String message) {
		}
	};

	/**
	 * Platform line separator. Outputs append it only when a line does not already end with it.
	 */
	static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	protected Logger() {
	}
	
	public abstract void severe(Throwable error);
	public abstract void severe(String message);
	public abstract void warning(String message);
	public abstract void info(String message);
	public abstract void config(String message);
	public abstract void debug(String message);
	public abstract void debugStackTrace(Throwable t);
	public abstract void prompt(String message);
	public abstract boolean isDebugMC();
}
