package valvirel.core.recompiler;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Type;

import valvirel.core.utils.CollectionsUtils;

/**
 * Stores information about the hooks for instrumenting the methods of a target class.
 */
class MethodHookInfo extends HookInfo {

    // Default empty iterator (unmodifiable)
    private static final Iterator<MemberInfo> EMPTY_ITERATOR = CollectionsUtils.emptyIterator();

    // Constants for types used in method descriptors
    private static final String VOID_RETURN = ")V";

    // The hooks
    private ConcurrentHashMap<MemberInfo, ReturnHook> methodHooks;
    /**
     * Each table stays null until its first hook of that kind is added, and every lookup treats
     * null as empty.
     */
    private ConcurrentHashMap<MemberInfo, ActionHook> enterHooks;
    private ConcurrentHashMap<MemberInfo, ReturnHook> exitHooks;


    /**
     * Constructs a new {@code MethodHookInfo} instance.
     *
     * @param targetClass the name of the target class.
     */
    MethodHookInfo(String targetClass) {
        super(targetClass);
    }


    // --------------------------------------------------------------------------------------------
    // Hook Descriptor Verification Logic
    // --------------------------------------------------------------------------------------------

    /**
     * Ensures that a target method descriptor is compatible with the hook method descriptor.
     *
     * @param descriptor the target method descriptor.
     * @param hook the hook that must be compatible.
     * @throws NullPointerException if {@code descriptor} or {@code hook} is {@code null}.
     * @throws RecompilerError if {@code descriptor} is invalid or is not compatible with the hook.
     */
    private void checkCompatibleDescriptors(String descriptor, Hook hook) {
        // Reject a malformed descriptor here, before ASM parses it below.
        checkIsValidDescriptor(descriptor);
        String hookDescriptor = hook.getHookDescriptor();
        Type[] argumentTypes = Type.getArgumentTypes(descriptor);
        Type[] hookArgumentTypes = Type.getArgumentTypes(hookDescriptor);

        // Verify that the hook receives two extra parameters, plus the return value if it opted
        // to receive it.
        int hookInputs = hookArgumentTypes.length - argumentTypes.length;

        // The hook takes the target's parameters plus two leading extras, or three extras when it
        // also takes the return value. For example, a target with 2 parameters needs a hook with
        // 4, or 5 when the last one receives the return value.
        switch (hookInputs) {
            case 2:
            case 3:
                break;
            default:
                throw RecompilerError.unsupportedOperation("Missing parameters in "
                                                         + hook.getHookClassName().getDotName() + "."
                                                         + hook.getHookMethod()
                                                         + hook.getHookDescriptor());
        }

        // Check that the first parameter is the tag type of the hook class and that the second
        // parameter is an object.
        if (!(Hook
                .hasTagDescriptor(hook.getHookClassName().getSlashName(),
                                  hookArgumentTypes[0]) &&
              hookArgumentTypes[1].getSort() == Type.OBJECT)) {
            // This indexing cannot overrun: the switch above guarantees at least two hook
            // parameters.
            throw RecompilerError.unsupportedOperation();
        }

        // Verify that the subsequent parameters can support the parameters of the target method.
        for (int p = 0; p < argumentTypes.length; p++) {
            // Hook parameter p + 2 receives target parameter p, skipping the two leading extras.
            checkCompatible(descriptor, argumentTypes[p], hookArgumentTypes[p + 2]);
        }

        // For return hooks the value flows from the hook back into the target's return, so the
        // hook's return type is passed as the source type.
        if (hook instanceof ReturnHook) {
            Type returnType = Type.getReturnType(descriptor);

            // Check that the return type of the target is compatible with the return type supported
            // by the hook.
            checkCompatible(descriptor,
                            Type.getReturnType(hookDescriptor),
                            returnType);

            // If a return value was provided verify that it can be stored by the hook.
            if (hookInputs == 3) {
                // A void method has no return value to pass, so three extras are rejected.
                if (returnType.getSort() == Type.VOID) {
                    throw RecompilerError.unsupportedOperation();
                }

                // The return value is passed in the last hook parameter.
                checkCompatible(descriptor,
                                returnType,
                                hookArgumentTypes[hookArgumentTypes.length - 1]);
            }
        }
        else if (hookInputs == 2) {
            // Hooks other than action hooks must return void
            if (!(hook instanceof ActionHook || hookDescriptor.endsWith(VOID_RETURN))) {
                // Two extras on a hook that is not a return hook: an action hook may return
                // anything, any other hook must return void.
                throw RecompilerError.unsupportedOperation();
            }
        }
        else {
            // Only return hooks may take the return value as a third extra.
            throw RecompilerError
                    .unsupportedOperation(hook.getHookMethod() + hookDescriptor
                                          + " is not compatible with " + descriptor);
        }
    }

    /**
     * Checks that the given string is a valid method descriptor.
     *
     * @param descriptor the string to check.
     * @throws NullPointerException if {@code descriptor} is {@code null}.
     * @throws RecompilerError if {@code descriptor} is invalid.
     */
    private void checkIsValidDescriptor(String descriptor) {
        // Check that the string is a valid method descriptor.
        int s1 = descriptor.indexOf('(');
        // Using the last ')' also rejects a ')' that comes before the '('.
        int s2 = descriptor.lastIndexOf(')');

        if (s2 < s1 || s1 < 0) {
            throw RecompilerError.unsupportedOperation("Invalid method descriptor '"
                                                     + descriptor + "'");
        }

        char ch;

        // Skip array dimensions after ')' to reach the element type. For example,
        // ")[[Ljava/lang/String;" stops at 'L', and the descriptor must then end with ';'.
        do {
            ch = descriptor.charAt(++s2);
        }
        while (ch == '[');

        if (ch == 'L' && descriptor.charAt(descriptor.length() - 1) != ';') {
            throw RecompilerError
                    .unsupportedOperation("Invalid return type in method descriptor '"
                                          + descriptor + "'");
        }
    }

    /**
     * Determines whether the given types are compatible. Throws a {@code RecompilerError} if they
     * are not.
     *
     * @param descriptor the target method descriptor.
     * @param targetType the type being passed.
     * @param hookType the type expected to receive it.
     * @throws NullPointerException if {@code targetType} or {@code hookType} is {@code null}.
     * @throws RecompilerError if {@code targetType} is not compatible with {@code hookType}.
     */
    private void checkCompatible(String descriptor, Type targetType, Type hookType) {
        // Compatibility is by sort only, so class names are not compared. Primitives must match
        // exactly (int does not fit long), and an object or array fits an object slot.
        int hookTypeSort = hookType.getSort();
        int targetTypeSort = targetType.getSort();

        if (hookTypeSort == targetTypeSort) {
            return;
        }

        if (hookTypeSort == Type.OBJECT &&
            (targetTypeSort == Type.OBJECT || targetTypeSort == Type.ARRAY)) {
            return;
        }

        throw RecompilerError.unsupportedOperation("Type '" + targetType
                                                   + "' is not compatible with '" + hookType
                                                   +
                                                   "' for method '" + descriptor + "'");
    }


    // --------------------------------------------------------------------------------------------
    // Hook Management Logic
    // --------------------------------------------------------------------------------------------

    /**
     * Adds a hook to the table of hooks. If a hook already exists for the given method an error is
     * reported.
     *
     * @param hooks the table of existing hooks.
     * @param info the info identifying the method.
     * @param hook the hook for the method.
     */
    private void addHook(@SuppressWarnings("rawtypes") ConcurrentHashMap hooks,
                         MemberInfo info,
                         Hook hook) {
        // Ensure method descriptors and add the hook.
        checkCompatibleDescriptors(info.getDescriptor(), hook);
        // A second hook for the same method in this table is an error, not a replacement.
        if (hooks.get(info) != null) {
            throw RecompilerError.invalidState("Duplicate hook for '" + info + "'");
        }
        hooks.put(info.clone(), hook);
    }

    /**
     * Adds a method hook to the class for the given method.
     *
     * @param info the info identifying the method.
     * @param hook the hook for the method.
     * @throws NullPointerException if {@code info} or {@code hook} is {@code null}
     * @throws RecompilerError if the hook was already added to the class or the hook descriptor
     *         doesn't match the method descriptor.
     */
    public void addMethodHook(MemberInfo info, ReturnHook hook) {
        // A method hook excludes an exit hook, and an enter hook except on constructors. The
        // access argument is ignored by these lookups, so -1 is passed.
        if (onExit(info, -1) != null) {
            throw RecompilerError.unsupportedOperation();
        }

        // Constructors may combine an enter hook with a method hook.
        if (!info.getName().equals("<init>")) {
            if (onEnter(info, -1) != null) {
                throw RecompilerError.unsupportedOperation();
            }
        }

        // Constructors and static initializers cannot be overridden.
        if (hook.isOverride() &&
            (info.getName().equals("<init>") || info.getName().equals("<clinit>"))) {
            throw RecompilerError.unsupportedOperation("Cannot override method "
                                                     + getTargetClass() + "." + info);
        }

        // Ensure the table is allocated and add the hook.
        if (methodHooks == null) {
            // Small table: initial capacity 4, load factor 0.9, concurrency level 1.
            methodHooks = new ConcurrentHashMap<MemberInfo, ReturnHook>(4, 0.9F, 1);
        }

        addHook(methodHooks, info, hook);
    }

    /**
     * Adds a method hook to the class for the given method that is invoked on entry.
     *
     * @param info the info identifying the method.
     * @param hook the hook for the method.
     * @throws NullPointerException if {@code info} or {@code hook} is {@code null}
     * @throws RecompilerError if the hook was already added to the class or the hook descriptor
     *         doesn't match the method descriptor.
     */
    public void addEnterHook(MemberInfo info, ActionHook hook) {
        // An enter hook conflicts with a method hook, except on constructors.
        if (!info.getName().equals("<init>")) {
            if (onExecute(info, -1) != null) {
                throw RecompilerError.unsupportedOperation();
            }
        }

        // Constructors and static initializers cannot be overridden.
        if (hook.isOverride() &&
            (info.getName().equals("<init>") || info.getName().equals("<clinit>"))) {
            throw RecompilerError.unsupportedOperation("Cannot override method "
                                                     + getTargetClass() + "." + info);
        }

        // Ensure the table is allocated and add the hook.
        if (enterHooks == null) {
            enterHooks = new ConcurrentHashMap<MemberInfo, ActionHook>(4, 0.9F, 1);
        }

        addHook(enterHooks, info, hook);
    }

    /**
     * Adds a method hook to the class for the given method that is invoked on exit.
     *
     * @param info the info identifying the method.
     * @param hook the hook for the method.
     * @throws NullPointerException if {@code info} or {@code hook} is {@code null}
     * @throws RecompilerError if the hook was already added to the class or the hook descriptor
     *         doesn't match the method descriptor.
     */
    public void addExitHook(MemberInfo info, ReturnHook hook) {
        // An exit hook conflicts with a method hook, constructors included.
        if (onExecute(info, -1) != null) {
            throw RecompilerError.unsupportedOperation();
        }

        // Constructors and static initializers cannot be overridden.
        if (hook.isOverride() &&
            (info.getName().equals("<init>") || info.getName().equals("<clinit>"))) {
            throw RecompilerError.unsupportedOperation("Cannot override method "
                                                     + getTargetClass() + "." + info);
        }

        // Ensure the table is allocated and add the hook.
        if (exitHooks == null) {
            exitHooks = new ConcurrentHashMap<MemberInfo, ReturnHook>(4, 0.9F, 1);
        }

        addHook(exitHooks, info, hook);
    }

    // --------------------------------------------------------------------------------------------

    /**
     * Returns the method hook for the given method.
     *
     * @param info the info identifying the method.
     * @param access the modifier access bits for the method.
     * @return the method hook, or {@code null} if there is no method hook for the given method.
     */
    public ReturnHook onExecute(MemberInfo info, int access) {
        // Lookup is by member info alone; access is not used.
        return (methodHooks != null) ? methodHooks.get(info) : null;
    }

    /**
     * Returns the enter hook for the given method.
     *
     * @param info the info identifying the method.
     * @param access the modifier access bits for the method.
     * @return the method enter hook, or {@code null} if there is no method hook for the given
     *         method.
     */
    public ActionHook onEnter(MemberInfo info, int access) {
        return (enterHooks != null) ? enterHooks.get(info) : null;
    }

    /**
     * Returns the exit hook for the given method.
     *
     * @param info the info identifying the method.
     * @param access the modifier access bits for the method.
     * @return the method exit hook, or {@code null} if there is no method hook for the given method.
     */
    public ReturnHook onExit(MemberInfo info, int access) {
        return (exitHooks != null) ? exitHooks.get(info) : null;
    }

    /**
     * Returns an iterator over all methods that have enter hooks.
     *
     * @return an iterator over the methods with an enter hook.
     */
    public Iterator<MemberInfo> enterHooks() {
        // Shared empty iterator when there are no hooks. Otherwise the key-set iterator is weakly
        // consistent, so concurrent additions may or may not appear.
        if (enterHooks == null || enterHooks.size() == 0) {
            return MethodHookInfo.EMPTY_ITERATOR;
        }

        return (enterHooks).keySet().iterator();
    }

    /**
     * Returns an iterator over all methods that have method hooks.
     *
     * @return an iterator over the methods with a method hook.
     */
    public Iterator<MemberInfo> executeHooks() {
        if (methodHooks == null || methodHooks.size() == 0) {
            return MethodHookInfo.EMPTY_ITERATOR;
        }

        return (methodHooks).keySet().iterator();
    }


    // --------------------------------------------------------------------------------------------
    // Diagnostic Logic
    // --------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("MethodHookInfo@").append(targetClass).append('[');
        builder.append("methodHooks=").append(methodHooks).append(", ");
        builder.append("enterHooks=").append(enterHooks).append(", ");
        builder.append("exitHooks=").append(exitHooks).append(']');

        return builder.toString();
    }
}
