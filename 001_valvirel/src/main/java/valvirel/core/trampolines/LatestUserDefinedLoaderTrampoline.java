package valvirel.core.trampolines;

import valvirel.core.hook.InvokeHookFor;

/**
 * The class loader with which deserialization resolves classes (the loader of the latest method on the stack whose
 * class a user-defined loader loaded), found by the core so that the agent's own loaders are never the one.
 */
public abstract class LatestUserDefinedLoaderTrampoline extends BootstrapTrampoline {
    private static LatestUserDefinedLoaderTrampoline impl;

    protected LatestUserDefinedLoaderTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract ClassLoader latestUserDefinedLoaderImpl();

    @InvokeHookFor(method = "jdk/internal/misc/VM.latestUserDefinedLoader()Ljava/lang/ClassLoader;")
    public static ClassLoader latestUserDefinedLoader() {
        return impl.latestUserDefinedLoaderImpl();
    }
}
