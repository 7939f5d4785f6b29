package valvirel.core.trampolines;

/**
 * Called by the code injected into catch blocks: rethrows the throwables that the application may not catch.
 */
public abstract class UncatchableThrowablesTrampoline extends BootstrapTrampoline {
    private static UncatchableThrowablesTrampoline impl;

    protected UncatchableThrowablesTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract void evaluateImpl(Throwable t);

    public static void evaluate(Throwable t) {
        impl.evaluateImpl(t);
    }
}
