package valvirel.core.trampolines;

import valvirel.core.hook.EnterHookFor;

/**
 * Gives the trampolines' package, which the bootstrap class loader defines from no jar, a Package object.
 * Java 8 defines the packages of the boot class path in {@code Package.defineSystemPackage}; the JDKs since 9
 * have no such method.
 */
public abstract class JavaLangTrampoline extends BootstrapTrampoline {
    private static JavaLangTrampoline impl;

    protected JavaLangTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract Object defineSystemPackageImpl(String name, String impl);

    @EnterHookFor(jre = "ANY_8", method = "java/lang/Package.defineSystemPackage(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Package;")
    public static Object defineSystemPackage(Object tag, Object clazz, String name, String fn) {
        return impl.defineSystemPackageImpl(name, fn);
    }
}
