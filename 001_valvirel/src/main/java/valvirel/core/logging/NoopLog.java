/*
 * Log that discards every message and throwable; one shared instance is exposed, and the private
 * constructor prevents creating others.
 */
package valvirel.core.logging;

public class NoopLog implements Log {
    public static final Log NOOP = new NoopLog();

    private NoopLog() {
    }

    @Override
    public void log(final LogLevel level, final LogCategory category, final Throwable throwable) {
    }

    @Override
    public void log(final LogLevel level, final LogCategory category, final String message) {
    }
}
