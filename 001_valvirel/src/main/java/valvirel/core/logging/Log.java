package valvirel.core.logging;

/**
 * A debug log: messages and exceptions by level and category.
 */
public interface Log {
    void log(LogLevel level, LogCategory category, Throwable throwable);

    void log(LogLevel level, LogCategory category, String message);
}
