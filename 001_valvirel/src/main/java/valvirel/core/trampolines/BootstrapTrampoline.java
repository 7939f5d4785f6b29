package valvirel.core.trampolines;

/**
 * The base of every trampoline: loaded first on the boot class path, so that the
 * trampolines and the code the recompiler injects can reach it from any class loader.
 */
public abstract class BootstrapTrampoline {
    protected BootstrapTrampoline() {
    }

    /** Called by injected code before a hooked call on a receiver: throws as the call itself would. */
    public static void nullCheck(Object receiver) {
        if (receiver == null) {
            throw new NullPointerException();
        }
    }
}
