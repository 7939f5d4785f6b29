/*
 * Hands out one shared logger for every name; all its log methods do nothing, and it reports every
 * level as not loggable.
 */
package valvirel.otel.jul;

/**
 * Stand-in for java.util.logging.Logger.
 *
 * The current implementation discards all log messages.
 */
public class Logger {
    private final static Logger INSTANCE = new Logger();
    public static Logger getLogger(String name) {
        return INSTANCE;
    }

    public void log(Level level, String msg) { }
    public void log(Level level, String msg, Throwable thrown) { }
    public void log(Level level, String msg, Object[] params) { }
    public void fine(String msg) { }
    public void info(String msg) { }
    public void warning(String msg) { }
    public boolean isLoggable(Level level) {
        return false;
    }
}
