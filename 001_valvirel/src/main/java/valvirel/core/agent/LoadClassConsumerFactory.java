package valvirel.core.agent;

import valvirel.core.recompiler.InvokeRedirectConsumerFactory;

/**
 * Redirects the application's calls of {@code ClassLoader.loadClass(String)} to the load class trampoline
 * (module LOAD_CLASS_HOOKS).
 */
final class LoadClassConsumerFactory extends InvokeRedirectConsumerFactory {
    LoadClassConsumerFactory(Class<?> loadClassTrampoline) {
        super(false, "java/lang/ClassLoader", "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;", loadClassTrampoline);
    }
}
