package valvirel.core.trampolines;

/**
 * Called by the code that TraceExceptionsTransformer injects before each throw and at the start
 * of each catch block, with the exception and the name of the class that throws or catches it.
 */
public abstract class TraceExceptionsTrampoline extends BootstrapTrampoline {
    private static TraceExceptionsTrampoline impl;

    protected TraceExceptionsTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract void traceCatchImpl(Throwable t, String className);

    protected abstract void traceThrowImpl(Throwable t, String className);

    public static void traceCatch(Throwable t, String className) {
        impl.traceCatchImpl(t, className);
    }

    public static void traceThrow(Throwable t, String className) {
        impl.traceThrowImpl(t, className);
    }
}
