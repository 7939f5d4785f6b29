package valvirel.core.trampolines;

import java.net.URL;
import java.net.URLClassLoader;

import valvirel.core.hook.ExitHookFor;

/**
 * The class path a URL class loader reports, from which the core may leave out the agent's own jars.
 */
public abstract class GetURLsTrampoline extends BootstrapTrampoline {
    private static GetURLsTrampoline impl;

    protected GetURLsTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract URL[] getURLsImpl(URLClassLoader loader, URL[] urls);

    @ExitHookFor(method = "java/net/URLClassLoader.getURLs()[Ljava/net/URL;")
    public static URL[] getURLs(Object tag, URLClassLoader loader, URL[] urls) {
        return impl.getURLsImpl(loader, urls);
    }
}
