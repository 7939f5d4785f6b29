package valvirel.core.trampolines;

/**
 * Bootstrap trampoline for the built-in profiler: the methods the profiler injects into the classes it
 * instruments call these, which delegate to the profiler's implementation in the core.
 *
 * @see valvirel.core.env.BuiltInProfiler
 */
public abstract class ProfilerTrampoline extends BootstrapTrampoline {

    private static ProfilerTrampoline impl;

    protected ProfilerTrampoline() {
        if (impl == null)
            impl = this;
    }

    protected abstract long timeImpl(int methodId);

    protected abstract void syncImpl(int methodId);

    protected abstract void exitImpl(int methodId, long startTime);

    protected abstract void athrowImpl(int methodId);

    protected abstract void caughtImpl(int methodId);

    protected abstract void newedImpl(int methodId);

    protected abstract void errorImpl(int methodId, long startTime);

    protected abstract void newRefImpl(Object o);

    public static long time(int methodId) {
        return impl.timeImpl(methodId);
    }

    public static void sync(int methodId) {
        impl.syncImpl(methodId);
    }

    public static void exit(int methodId, long startTime) {
        impl.exitImpl(methodId, startTime);
    }

    public static void athrow(int methodId) {
        impl.athrowImpl(methodId);
    }

    public static void caught(int methodId) {
        impl.caughtImpl(methodId);
    }

    public static void newed(int methodId) {
        impl.newedImpl(methodId);
    }

    public static void error(int methodId, long startTime) {
        impl.errorImpl(methodId, startTime);
    }

    public static void newRef(Object o) {
        impl.newRefImpl(o);
    }
}
