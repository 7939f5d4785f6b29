package valvirel.core.logging;

import valvirel.core.agent.config.OptionKey;

/**
 * Messages for the user, shown on the agent's console.
 */
public interface ConsoleLogging {
    void severe(String message);

    void warning(String message);

    void warning(OptionKey<?, ?> key, String message);

    void info(String message);

    void debug(OptionKey<?, ?> key, String message);
}
