/*
 * Decides whether a class belongs to the agent: either its loader is an agent loader or its name
 * starts with one of two fixed package prefixes.
 */
package valvirel.core.env;

public class AgentClassChecker {

    private final AgentClassLoaderChecker agentClassLoaderChecker;

    public AgentClassChecker(AgentClassLoaderChecker agentClassLoaderChecker) {
        this.agentClassLoaderChecker = agentClassLoaderChecker;
    }

    public boolean isAgentClass(Class<?> klass) {
        if (agentClassLoaderChecker.isAgentLoader(klass.getClassLoader()))
            return true;
        String klassName = klass.getName();
        if (klassName == null) return false;
        return isOurClassDot(klassName);
    }

    public boolean isAgentClass(ClassLoader classLoader, String klassName) {
        return agentClassLoaderChecker.isAgentLoader(classLoader) || isOurClassSlash(klassName);
    }

    /**
     * The dot form matches binary names from Class.getName, while the slash form below matches
     * internal names such as valvirel/core/env/FileSystem.
     */
    private static boolean isOurClassDot(String thisKlass) {
        return thisKlass.startsWith("oceanic.") || thisKlass.startsWith("valvirel.");
    }

    private static boolean isOurClassSlash(String thisKlass) {
        return thisKlass.startsWith("oceanic/") || thisKlass.startsWith("valvirel/");
    }
}
