/*
 * Describes a return hook on one class method, rejecting at construction any descriptor without a
 * tag descriptor and any override of a hook whose second parameter is java.lang.Class, which the
 * error message calls a static hook.
 */
package valvirel.core.recompiler;

class ReturnHook extends Hook {
    private final boolean override;

    ReturnHook(String className, String simpleMethodName, String methodDescr, boolean isOverride) {
        super(className, simpleMethodName, methodDescr);

        if (!hasTagDescriptor(className, methodDescr))
            throw RecompilerError.unsupportedOperation("Missing tag descriptor in " + className +
                    "." + simpleMethodName + methodDescr);
        // Compares the descriptor text just after the first ';' with Ljava/lang/Class;, so
        // "(Lfoo/Bar;Ljava/lang/Class;)V" matches; with no ';' the offset is 0 and the '(' never
        // matches.
        if (isOverride && methodDescr.regionMatches(methodDescr.indexOf(';') + 1, "Ljava/lang/Class;", 0, "Ljava/lang/Class;".length())) {
            throw RecompilerError.invalidState("Cannot apply override for static hook " + className + "." + simpleMethodName + methodDescr);
        }

        this.override = isOverride;
    }

    public boolean isOverride() {
        return override;
    }
}
