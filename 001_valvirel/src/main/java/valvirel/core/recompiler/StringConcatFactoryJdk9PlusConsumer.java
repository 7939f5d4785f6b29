package valvirel.core.recompiler;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;

/**
 * Redirects the bootstrap method of the {@code invokedynamic} string concatenations that javac emits on Java 9 and
 * later ({@code StringConcatFactory.makeConcat} and {@code makeConcatWithConstants}) to the static method of the
 * same name and descriptor of the string concat factory trampoline, whose call site routes the concatenation through
 * its implementation.
 */
class StringConcatFactoryJdk9PlusConsumer extends MethodConsumer implements Opcodes {

    private static final String STRING_CONCAT_FACTORY = "java/lang/invoke/StringConcatFactory";
    private static final String STRING_CONCAT_FACTORY_TRAMPOLINE = "valvirel/core/trampolines/StringConcatFactoryTrampoline";

    StringConcatFactoryJdk9PlusConsumer(RecompilerClassVisitor classVisitor) {
        super(classVisitor);
    }

    @Override
    public boolean consumeInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
        if (bsm == null || bsm.getTag() != H_INVOKESTATIC || !STRING_CONCAT_FACTORY.equals(bsm.getOwner())
                || !(bsm.getName().equals("makeConcat") || bsm.getName().equals("makeConcatWithConstants"))) {
            return false;
        }
        getInjector().visitInvokeDynamicInsn(name, desc,
                new Handle(H_INVOKESTATIC, STRING_CONCAT_FACTORY_TRAMPOLINE, bsm.getName(), bsm.getDesc(), false),
                bsmArgs);
        return true;
    }
}
