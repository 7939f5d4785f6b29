package valvirel.core.agent;

import java.lang.StackWalker.Option;
import java.util.Optional;

import valvirel.core.env.AgentClassLoaderChecker;
import valvirel.core.recompiler.ClassInformationService;
import valvirel.core.trampolines.LatestUserDefinedLoaderTrampoline;

/**
 * Finds the latest user-defined class loader on the stack as the JDK does, skipping the classes of the agent's own
 * loaders and reflection's accessor classes; when there is none, the loader that the option
 * LatestUserDefinedLoaderDefault names: "system", "context" or (the default) "null".
 */
final class LatestUserDefinedLoaderTrampolineImpl extends LatestUserDefinedLoaderTrampoline {
    private static final StackWalker STACK_WALKER = StackWalker.getInstance(Option.RETAIN_CLASS_REFERENCE);

    private final ClassInformationService classInformationService;
    private final AgentClassLoaderChecker agentClassLoaderChecker;
    private final String defaultLoader;

    LatestUserDefinedLoaderTrampolineImpl(ClassInformationService classInformationService,
            AgentClassLoaderChecker agentClassLoaderChecker, String defaultLoader) {
        this.classInformationService = classInformationService;
        this.agentClassLoaderChecker = agentClassLoaderChecker;
        this.defaultLoader = defaultLoader;
    }

    @Override
    protected ClassLoader latestUserDefinedLoaderImpl() {
        final Optional<ClassLoader> found = STACK_WALKER.walk(frames -> frames
                .map(StackWalker.StackFrame::getDeclaringClass)
                .filter(this::isUserDefined)
                .map(Class::getClassLoader)
                .findFirst());
        return found.orElseGet(this::getDefaultLoader);
    }

    private boolean isUserDefined(Class<?> type) {
        final ClassLoader loader = type.getClassLoader();
        return loader != null
                && loader != ClassLoader.getPlatformClassLoader()
                && !agentClassLoaderChecker.isAgentLoader(loader)
                && !classInformationService.isMagicAccessorClass(type);
    }

    private ClassLoader getDefaultLoader() {
        if ("system".equals(defaultLoader)) {
            return ClassLoader.getSystemClassLoader();
        }
        if ("context".equals(defaultLoader)) {
            return Thread.currentThread().getContextClassLoader();
        }
        return null;
    }
}
