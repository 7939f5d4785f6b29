/*
 * Base for hooks that redirect a recompiled method to a static method in the trampolines package.
 * The constructor rejects a missing name or descriptor and any hook class outside that package.
 * The static helpers test whether a hook constructor starts with a tag argument followed by an
 * object argument: trampoline classes use an untyped Object tag, other classes the Tag type.
 */
package valvirel.core.recompiler;

import org.objectweb.asm.Type;

import valvirel.core.utils.ClassName;

abstract class Hook {

    private static final String UNTYPED_TAG = "java/lang/Object";

    /**
     * Matches a descriptor whose first argument is a Tag and whose second argument is some object
     * type.
     */
    private static final String TYPED_TAG_DESC = "(L" + Tag.SLASH_NAME + ";L";

    // "(Ljava/lang/Object;L"
    private static final String UNTYPED_TAG_DESC = "(" + "L" + UNTYPED_TAG + ";" + "L";

    protected static final String CLASS_ARG_DESC = "Ljava/lang/Class;";



    /**
     * For a trampoline class, "(Ljava/lang/Object;Ljava/lang/String;)V" matches. A descriptor
     * starting with "(I" matches neither form.
     */
    static boolean hasTagDescriptor(String hookClassName, final String constructorDescriptor) {
        if (hookClassName.startsWith("valvirel/core/trampolines")) {
            return constructorDescriptor.startsWith(Hook.UNTYPED_TAG_DESC);
        } else {
            return constructorDescriptor.startsWith(Hook.TYPED_TAG_DESC);
        }
    }

    static boolean hasTagDescriptor(String hookClassName, final Type constructorFirstArgType) {
        String typeName = constructorFirstArgType.getInternalName();
        if (hookClassName.startsWith("valvirel/core/trampolines")) {
            return typeName.startsWith(Hook.UNTYPED_TAG);
        } else {
            return typeName.startsWith(Tag.SLASH_NAME);
        }
    }

    protected final ClassName hookClassName;
    private final String hookMethod;
    private final String hookDescriptor;

    Hook(final String hookClassName, final String hookMethod, final String hookDescriptor) {
        if (hookMethod == null || hookDescriptor == null) {
            throw RecompilerError.invalidState("incomplete name and/or descriptor");
        }
        this.hookClassName = ClassName.fromSlashName(hookClassName);
        // The check uses the converted slash name, so a dotted class name is tested after
        // conversion, and the error message still shows the name as it was given.
        if (!this.hookClassName.getSlashName().startsWith("valvirel/core/trampolines")) {
            throw RecompilerError.invalidState("illegal hook class '" + hookClassName + '.' + hookMethod + hookDescriptor + '\'');
        }
        this.hookMethod = hookMethod;
        this.hookDescriptor = hookDescriptor;
    }

    public final ClassName getHookClassName() { return this.hookClassName; }

    public String getHookMethod() { return this.hookMethod; }

    public String getHookDescriptor() { return this.hookDescriptor; }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + '@' + this.hookClassName.getDotName() + '.' + getHookMethod() + this.getHookDescriptor();
    }

}
