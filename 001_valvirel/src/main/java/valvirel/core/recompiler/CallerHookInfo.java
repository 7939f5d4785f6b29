package valvirel.core.recompiler;

import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Type;

class CallerHookInfo extends HookInfo
{
    private ConcurrentHashMap<MemberInfo, CallerHook> callerHooks;

    CallerHookInfo(String attributeName)
    {
        super(attributeName);
    }

    /**
     * Checks if descriptor of caller-hook is valid based on descriptor of hooked method.
     *
     * Valid caller-hook descriptor has the arguments of the hooked method followed by
     * a trailing [Class] argument, optionally preceded by one extra first argument of
     * object or array type.
     *
     * @param descriptor of hooked-method
     * @param hook object
     */
    private void checkCompatibleDescriptors(final String descriptor, final Hook hook)
    {
        // Only a CallerHook may be registered here.
        if(!(hook instanceof CallerHook))
            throw RecompilerError.unsupportedOperation();
        final String hookDescriptor = hook.getHookDescriptor();
        final Type[] args;
        final Type[] hookArgs;
        try
        {
            args = Type.getArgumentTypes(descriptor);
            hookArgs = Type.getArgumentTypes(hookDescriptor);
        }
        catch(Exception x)
        {
            throw RecompilerError.unsupportedOperation("Invalid caller-hook, one of '" + descriptor + "' and '" + hookDescriptor + "' is invalid");
        }
        // For a hooked "(IJ)V", the hook "(IJLjava/lang/Class;)V" gives diff 1. The hook
        // "(Ljava/lang/Object;IJLjava/lang/Class;)V" gives diff 2.
        final int diff = hookArgs.length - args.length;
        switch(diff)
        {
        case 2:
            // Extra first hook argument must be of object or array type
            final int paramArraySort = hookArgs[0].getSort();
            if(paramArraySort != Type.OBJECT && paramArraySort != Type.ARRAY)
                throw RecompilerError.unsupportedOperation();
            break;
        case 1:
            break;
        default:
            throw RecompilerError.unsupportedOperation(descriptor + ", hook=" + hook);
        }
        // In both accepted shapes, the last hook argument must be Class.
        final String classTypeName = hookArgs[hookArgs.length - 1].getInternalName();
        if(!"java/lang/Class".equals(classTypeName))
            throw RecompilerError.unsupportedOperation("Invalid caller class reference '" + classTypeName + "'");
        // With an extra first argument, the method's arguments line up with the hook's from index
        // 1.
        final int idx = (diff == 2 ? 1 : 0);
        // Check compatibility of arguments
        for(int i = 0; i < args.length; ++i)
            checkCompatible(args[i], hookArgs[i + idx]);
        // Check compatibility of return value
        checkCompatible(Type.getReturnType(hookDescriptor), Type.getReturnType(descriptor));
    }

    /**
     * @param type of actual argument of method or its return type
     * @param hookType of hook argument or its return type
     */
    private void checkCompatible(final Type type, final Type hookType)
    {
        final int sort = type.getSort();
        final int hookSort = hookType.getSort();
        // same sort: compatible
        if(sort == hookSort)
            return;
        // object types
        if(hookSort == Type.OBJECT && (sort == Type.OBJECT || sort == Type.ARRAY))
            return;
        throw RecompilerError.unsupportedOperation();
    }

    /**
     * Synchronized so that the duplicate check and the put act as one step. A second hook for the
     * same member throws.
     */
    private synchronized void addHook(final ConcurrentHashMap<MemberInfo, CallerHook> hooks, final MemberInfo memberInfo, final CallerHook hook)
    {
        if(hooks.get(memberInfo) != null)
            throw RecompilerError.invalidState("memberInfo:" + memberInfo);
        checkCompatibleDescriptors(memberInfo.getDescriptor(), hook);
        // The map key is the clone, not the caller's MemberInfo object.
        hooks.put(memberInfo.clone(), hook);
    }

    void addCallerHook(MemberInfo memberInfo, CallerHook hook)
    {
        if(callerHooks == null)
            callerHooks = new ConcurrentHashMap<>();
        addHook(callerHooks, memberInfo, hook);
    }
}
