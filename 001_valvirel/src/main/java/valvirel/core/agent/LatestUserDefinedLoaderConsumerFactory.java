package valvirel.core.agent;

import valvirel.core.recompiler.InvokeRedirectConsumerFactory;
import valvirel.core.trampolines.LatestUserDefinedLoaderTrampoline;

/**
 * Redirects the calls of {@code VM.latestUserDefinedLoader()} (deserialization resolving classes) to the trampoline,
 * so that the agent's own loaders are never the one found (module LATEST_USER_DEFINED_LOADER_HOOKS).
 */
final class LatestUserDefinedLoaderConsumerFactory extends InvokeRedirectConsumerFactory {
    LatestUserDefinedLoaderConsumerFactory() {
        super(true, "jdk/internal/misc/VM", "latestUserDefinedLoader", "()Ljava/lang/ClassLoader;",
                LatestUserDefinedLoaderTrampoline.class);
    }
}
