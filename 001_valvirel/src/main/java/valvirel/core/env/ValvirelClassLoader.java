package valvirel.core.env;

/**
 * Marks the class loaders the agent creates for its own classes.
 */
public interface ValvirelClassLoader {
}
