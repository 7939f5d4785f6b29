/*
 * Maps members of one target class, by name and descriptor, to the InvokeHook registered for them.
 * addInvokeHook creates the map on first use and hands off to addHook. addHook refuses a second
 * hook for the same member, checks that the hook's descriptor fits the member's, then stores the
 * hook under a chain-free copy of the key. onInvoke answers lookups, returning null when no hook
 * was ever added.
 */
package valvirel.core.recompiler;

import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Type;

public class InvokeHookInfo extends HookInfo {

    private ConcurrentHashMap<MemberInfo, InvokeHook> invokeHooks;

    InvokeHookInfo(String longClassName) {
        super(longClassName);
    }

    private void checkCompatibleDescriptors(String methodDesc, Hook hook) {

        if (hook instanceof InvokeHook == false) {
            throw RecompilerError.unsupportedOperation();
        }

        final String hookDesc = hook.getHookDescriptor();

        final Type[] methodArgs = Type.getArgumentTypes(methodDesc);
        final Type[] hookArgs = Type.getArgumentTypes(hookDesc);

        // Counts the extra leading hook parameters. For a member "(I)V" and a hook
        // "(Ljava/lang/Object;I)V" the count is 1, that first parameter must be an object or
        // array, and member argument 0 is then compared with hook argument 1. Any count other than
        // 0 or 1 is rejected.
        int arg0 = hookArgs.length - methodArgs.length;

        if (arg0 == 1) {

            int sort = hookArgs[0].getSort();

            if (sort != Type.OBJECT && sort != Type.ARRAY) {
                throw RecompilerError.unsupportedOperation();
            }
        }
        else if (arg0 != 0) {
            throw RecompilerError.unsupportedOperation(methodDesc + ", hook=" + hook);
        }

        for (int i=0; i < methodArgs.length; i++) {
            checkCompatible(methodArgs[i], hookArgs[i + arg0]);
        }

        // Return types are passed with their roles swapped, so a hook returning an object or array
        // fits a member that returns an object.
        checkCompatible(Type.getReturnType(hookDesc), Type.getReturnType(methodDesc));
    }

    private void checkCompatible(Type methodType, Type hookType) {

        int target = methodType.getSort();
        int hook = hookType.getSort();

        if (target == hook) {
            return;
        }
        if (hook == Type.OBJECT) {
            if (target == Type.OBJECT || target == Type.ARRAY) {
                return;
            }
        }
        throw RecompilerError.unsupportedOperation("'" + methodType + "' vs '" + hookType + "'");
    }

    private synchronized void addHook(ConcurrentHashMap<MemberInfo, InvokeHook> hooks, MemberInfo target, InvokeHook hook) {

        if (hooks.get(target) != null) {
            throw RecompilerError.invalidState("Existing hook for '" + targetClass + "." + target + "'");
        }
        checkCompatibleDescriptors(target.getDescriptor(), hook);

        // Storing a copy keeps the key's name, descriptor and hash fixed even if the caller later
        // refills its MemberInfo through set(), and it drops the chain link.
        hooks.put(target.clone(), hook);
    }

    void addInvokeHook(MemberInfo target, InvokeHook hook) {

        if (invokeHooks == null) {
            invokeHooks = new ConcurrentHashMap<>();
        }
        addHook(invokeHooks, target, hook);
    }

    public InvokeHook onInvoke(MemberInfo member, String longClassName) {

        if (invokeHooks != null) {
            return invokeHooks.get(member);
        }
        return null;
    }

    @Override
    public String toString() {
        return "InvokeHookInfo" + (invokeHooks);
    }
}
