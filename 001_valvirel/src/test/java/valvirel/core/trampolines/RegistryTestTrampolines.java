package valvirel.core.trampolines;

import valvirel.core.hook.CallerHookFor;
import valvirel.core.hook.EnterHookFor;
import valvirel.core.hook.ExitHookFor;
import valvirel.core.hook.InvokeHookFor;
import valvirel.core.hook.MethodHookFor;

/** Trampolines of the HookRegistry tests (hooks are only accepted from this package). */
public final class RegistryTestTrampolines {

    public abstract static class Hooks extends BootstrapTrampoline {
        @InvokeHookFor(method = "app/Target.run(I)I", methods = "app/Target.walk(I)I")
        public static int run(Object target, int i) { return i; }

        @InvokeHookFor(method = "app/Target.skip()V", os = "SOLARIS")
        public static void skip(Object target) { }

        @CallerHookFor(method = "app/Target.find(Ljava/lang/String;)Ljava/lang/Object;", reject = "app/internal/")
        public static Object find(Object target, String name, Class<?> caller) { return null; }

        @EnterHookFor(method = "app/Target.open(Ljava/lang/String;)V")
        public static Object open(Object tag, Object self, String name) { return null; }

        @ExitHookFor(method = "app/Target.close()I")
        public static int close(Object tag, Object self) { return 0; }

        @MethodHookFor(method = "app/Target.read()I")
        public static int read(Object tag, Object self) { return 0; }

        @EnterHookFor(method = "java/lang/Runnable.run()V")
        public static Object started(Object tag, Object self) { return null; }
    }

    public abstract static class Duplicate extends BootstrapTrampoline {
        @MethodHookFor(method = "app/Target.read()I")
        @ExitHookFor(method = "app/Target.close()I")
        public static int both(Object tag, Object self) { return 0; }
    }

    public abstract static class Illegal extends BootstrapTrampoline {
        @InvokeHookFor(method = "app/Target.run(I)I")
        public int run(Object target, int i) { return i; }
    }
}
