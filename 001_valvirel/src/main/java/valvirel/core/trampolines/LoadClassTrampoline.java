package valvirel.core.trampolines;

/**
 * Explicit class loading by name ({@code ClassLoader.loadClass(String)}), to which the recompiler redirects the
 * calls of the application (LoadClassConsumerFactory): the trampolines it injects into the application's classes live
 * on the boot class path, which a class loader that does not delegate there would not find.
 */
public abstract class LoadClassTrampoline extends BootstrapTrampoline {
    private static LoadClassTrampoline impl;

    protected LoadClassTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract Class<?> loadClassImpl(ClassLoader loader, String name) throws ClassNotFoundException;

    public static Class<?> loadClass(ClassLoader loader, String name) throws ClassNotFoundException {
        nullCheck(loader);
        return impl.loadClassImpl(loader, name);
    }
}
