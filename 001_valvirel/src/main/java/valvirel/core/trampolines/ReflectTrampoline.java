package valvirel.core.trampolines;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import valvirel.core.hook.InvokeHookFor;

/**
 * Reflective calls: a method invoked through reflection reaches the invoke hook that its calls have, as a call
 * compiled into the application's code does.
 */
public abstract class ReflectTrampoline extends BootstrapTrampoline {
    private static ReflectTrampoline impl;

    protected ReflectTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract Object invokeImpl(Method method, Object receiver, Object[] args)
            throws IllegalAccessException, InvocationTargetException;

    @InvokeHookFor(method = "java/lang/reflect/Method.invoke(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;")
    public static Object invoke(Method method, Object receiver, Object... args)
            throws IllegalAccessException, InvocationTargetException {
        return impl.invokeImpl(method, receiver, args);
    }
}
