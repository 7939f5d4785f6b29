package valvirel.core.agent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import valvirel.core.recompiler.HookRegistry;
import valvirel.core.recompiler.InvokeHook;
import valvirel.core.recompiler.InvokeHookInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.trampolines.ReflectTrampoline;

/**
 * Sends a reflective call of a method that has an invoke hook to that hook, with the receiver first for an instance
 * method, as the recompiler sends the calls compiled into the application's code; any other reflective call goes
 * on as it is.
 */
final class ReflectTrampolineImpl extends ReflectTrampoline {
    private final HookRegistry hookRegistry;

    ReflectTrampolineImpl(HookRegistry hookRegistry) {
        this.hookRegistry = hookRegistry;
    }

    @Override
    protected Object invokeImpl(Method method, Object receiver, Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        final Method hook = findHook(method);
        if (hook == null) {
            return method.invoke(receiver, args);
        }
        if (Modifier.isStatic(method.getModifiers())) {
            return hook.invoke(null, args);
        }
        if (receiver == null) {
            throw new NullPointerException();
        }
        final int count = args == null ? 0 : args.length;
        final Object[] hookArgs = new Object[count + 1];
        hookArgs[0] = receiver;
        if (count > 0) {
            System.arraycopy(args, 0, hookArgs, 1, count);
        }
        return hook.invoke(null, hookArgs);
    }

    private Method findHook(Method method) {
        final InvokeHookInfo hooks = hookRegistry.getInvokeHook(method.getDeclaringClass());
        if (hooks == null) {
            return null;
        }
        final InvokeHook hook = hooks.onInvoke(new MemberInfo().set(method), method.getDeclaringClass().getName());
        return hook == null ? null : hook.getTarget();
    }
}
