/*
 * Checks a hook's descriptor when the hook is built and records whether it is an override. The
 * descriptor must return Object and start with an Object parameter followed by a reference-typed
 * one. The override flag is refused when that second parameter's type name begins with
 * java/lang/Class.
 */
package valvirel.core.recompiler;

class ActionHook extends Hook
{
    private static final String ACTION_RETURN_TYPE = ")Ljava/lang/Object;";
    private static final String REQUIRED_DESCRIPTOR_PREFIX = "(Ljava/lang/Object;L";
    private static final String CLASS_TYPE = "java/lang/Class";
    private final boolean override;

    ActionHook(String hookClassName, String hookMethodName, String hookDescriptor, boolean asOverride)
    {
        super(hookClassName, hookMethodName, hookDescriptor);
        if(!hookDescriptor.endsWith(ACTION_RETURN_TYPE))
            throw RecompilerError.unsupportedOperation("Invalid return type '" + hookDescriptor + "' in method '" + hookMethodName + "'");
        if(!hookDescriptor.startsWith(REQUIRED_DESCRIPTOR_PREFIX))
            throw RecompilerError.unsupportedOperation();
        // For example, (Ljava/lang/Object;Ljava/lang/Class;)Ljava/lang/Object; throws here when
        // asOverride is true, but passes when it is false.
        if(asOverride && hookDescriptor.regionMatches(REQUIRED_DESCRIPTOR_PREFIX.length(), CLASS_TYPE, 0, CLASS_TYPE.length()))
            throw RecompilerError.invalidState("Cannot apply override for static hook " + hookClassName + "." + hookMethodName + hookDescriptor);
        this.override = asOverride;
    }

    boolean isOverride()
    {
        return override;
    }
}
