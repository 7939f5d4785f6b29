package valvirel.core.trampolines;

import valvirel.core.hook.EnterHookFor;

/**
 * Native library loads of the application: System.load and Runtime.load (Runtime.load0, with the library's path) and
 * System.loadLibrary and Runtime.loadLibrary (Runtime.loadLibrary0, with the library's name, checked as the file name
 * the platform gives it). A refused load fails as the JDK fails a library it cannot load.
 */
public abstract class LibraryTrampoline extends BootstrapTrampoline {
    private static LibraryTrampoline impl;

    protected LibraryTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract boolean loadEvent(String path);

    private static void verify(String path) {
        if (path != null && !impl.loadEvent(path)) {
            throw new UnsatisfiedLinkError("Can't load library: " + path);
        }
    }

    @EnterHookFor(method = "java/lang/Runtime.load0(Ljava/lang/Class;Ljava/lang/String;)V")
    public static Object load0(Object tag, Object runtime, Class<?> fromClass, String filename) {
        verify(filename);
        return null;
    }

    @EnterHookFor(method = "java/lang/Runtime.loadLibrary0(Ljava/lang/Class;Ljava/lang/String;)V")
    public static Object loadLibrary0(Object tag, Object runtime, Class<?> fromClass, String libname) {
        verify(libname == null ? null : System.mapLibraryName(libname));
        return null;
    }
}
