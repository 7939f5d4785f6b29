package valvirel.core.trampolines;

import java.util.function.BiPredicate;

import valvirel.core.hook.InvokeHookFor;

/**
 * A trampoline of the tests: the recompiler only redirects calls to classes of this package. It hands each call
 * to the implementation a test installs.
 */
public abstract class TestStatementTrampoline extends BootstrapTrampoline {

    public static BiPredicate<Object, String> impl;

    @InvokeHookFor(method = "java/sql/Statement.execute(Ljava/lang/String;)Z")
    public static boolean Statement_execute(Object statement, String sql) {
        return impl.test(statement, sql);
    }

    @InvokeHookFor(method = "app/Probe.helper()Z")
    public static boolean helper() {
        return true;
    }
}
