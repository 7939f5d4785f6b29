package valvirel.core.env;

/**
 * Tells whether the agent has finished starting.
 */
public interface BootCheck {
    boolean isBooted();

    boolean isNotBooted();
}
