/*
 * A loader counts as an agent loader when it is the same object as the startup loader passed to
 * the constructor, or when it is any ValvirelClassLoader instance.
 */
package valvirel.core.env;

/**
 * Checker of any kind of agent classloader.
 */
public class AgentClassLoaderChecker {

    private final ClassLoader oceanicStartupStepsLoader;

    public AgentClassLoaderChecker(ClassLoader oceanicStartupStepsLoader) {
        this.oceanicStartupStepsLoader = oceanicStartupStepsLoader;
    }

    public boolean isAgentLoader(ClassLoader loader) {
        return loader == oceanicStartupStepsLoader || loader instanceof ValvirelClassLoader;
    }
}
