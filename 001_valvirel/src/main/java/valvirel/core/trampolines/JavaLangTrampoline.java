package valvirel.core.trampolines;

/**
 * Gives the trampolines' package, which the bootstrap class loader defines from no jar, a Package object.
 * The hook stands for {@code java/lang/Package.defineSystemPackage(Ljava/lang/String;Ljava/lang/String;)}
 * of Java 8, which the JDKs since 9 no longer have: it is registered nowhere on them.
 */
public abstract class JavaLangTrampoline extends BootstrapTrampoline {
    private static JavaLangTrampoline impl;

    protected JavaLangTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract Object defineSystemPackageImpl(String name, String impl);

    public static Object defineSystemPackage(Object tag, Object clazz, String name, String fn) {
        return impl.defineSystemPackageImpl(name, fn);
    }
}
