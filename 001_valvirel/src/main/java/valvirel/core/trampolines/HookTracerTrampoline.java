package valvirel.core.trampolines;

/**
 * Called by the code injected when hook tracing is on (MethodHookConsumer): traces entry, exit and exceptions of every hook.
 */
public abstract class HookTracerTrampoline extends BootstrapTrampoline {
    private static HookTracerTrampoline impl;

    protected HookTracerTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract void traceTrampolineEntryImpl(String relLoc, String nameSignature, Object[] args);

    protected abstract void traceTrampolineExitImpl(String relLoc, String nameSignature, Object retVal);

    protected abstract void traceTrampolineExceptionImpl(String relLoc, String nameSignature, Throwable e);

    public static void traceTrampolineEntry(String relLoc, String nameSignature, Object[] args) {
        impl.traceTrampolineEntryImpl(relLoc, nameSignature, args);
    }

    public static void traceTrampolineExit(String relLoc, String nameSignature, Object retVal) {
        impl.traceTrampolineExitImpl(relLoc, nameSignature, retVal);
    }

    public static void traceTrampolineException(String relLoc, String nameSignature, Throwable e) {
        impl.traceTrampolineExceptionImpl(relLoc, nameSignature, e);
    }
}
