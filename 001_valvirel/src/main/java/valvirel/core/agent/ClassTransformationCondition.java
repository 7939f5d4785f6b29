package valvirel.core.agent;

import valvirel.core.env.AgentClassChecker;
import valvirel.core.utils.ClassMatcherBySlashName;

/**
 * Tells the classes the agent recompiler must leave as they are: the agent's own classes and the tainted
 * CharSequence classes (String, StringBuilder, StringBuffer), which the tainting transformers change instead.
 */
final class ClassTransformationCondition {

    private final ClassMatcherBySlashName taintedCharSequenceClasses;
    private final AgentClassChecker agentClassChecker;

    ClassTransformationCondition(ClassMatcherBySlashName taintedCharSequenceClasses,
                                 AgentClassChecker agentClassChecker) {
        this.taintedCharSequenceClasses = taintedCharSequenceClasses;
        this.agentClassChecker = agentClassChecker;
    }

    boolean isNotTransformableClass(Class<?> clazz) {
        return taintedCharSequenceClasses.contains(clazz) || agentClassChecker.isAgentClass(clazz);
    }

    boolean isNotTransformableClass(ClassLoader loader, String slashName) {
        return taintedCharSequenceClasses.contains(slashName) || agentClassChecker.isAgentClass(loader, slashName);
    }
}
