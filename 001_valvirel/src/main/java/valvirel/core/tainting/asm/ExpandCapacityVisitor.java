package valvirel.core.tainting.asm;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.env.JREInfo;
import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.ReflectionUtils;

/**
 * Injects, at the start of a method, a call to {@link TaintTrampoline}'s
 * {@code expandCapacity(int, Object, char[])} (JRE 8) or
 * {@code expandCapacity(int, Object, byte[], byte)} (JRE 9+), respectively.
 *
 */
class ExpandCapacityVisitor extends MethodVisitor
{
    private final String valueClass;

    ExpandCapacityVisitor(final MethodVisitor mv, final Class targetClass)
    {
        super(Opcodes.ASM9, mv);
        valueClass = ReflectionUtils
                .getDeclaringFieldOrFail(targetClass, "value")
                .getDeclaringClass()
                .getName()
                .replace('.', '/');
    }

    @Override
    public void visitCode()
    {
        if (JREInfo.getHostInfo().isJava9Plus()) {
            injectJava9Code();
        } else {
            injectJava8Code();
        }
    }

    @Override
    public void visitMaxs(final int stack, final int locals)
    {
        super.visitMaxs(Math.max(stack, 3), Math.max(locals, 2));
    }

    private void injectJava9Code()
    {
        // load minimumCapacity on stack (param)
        super.visitVarInsn(Opcodes.ILOAD, 1);

        // load value field on stack
        super.visitVarInsn(Opcodes.ALOAD, 0);
        super.visitInsn(Opcodes.DUP);
        super.visitFieldInsn(Opcodes.GETFIELD, valueClass, "value", "[B");

        // load coder field on stack
        super.visitVarInsn(Opcodes.ALOAD, 0);
        super.visitFieldInsn(Opcodes.GETFIELD, valueClass, "coder", "B");

        // call trampoline
        super.visitMethodInsn(Opcodes.INVOKESTATIC, TaintTrampoline.SLASH_NAME,
                "expandCapacity", "(ILjava/lang/Object;[BB)V", false);
    }

    private void injectJava8Code()
    {
        // load minimumCapacity on stack (param)
        super.visitVarInsn(Opcodes.ILOAD, 1);

        // load value field on stack
        super.visitVarInsn(Opcodes.ALOAD, 0);
        super.visitInsn(Opcodes.DUP);
        super.visitFieldInsn(Opcodes.GETFIELD, valueClass, "value", "[C");

        // call trampoline
        super.visitMethodInsn(Opcodes.INVOKESTATIC, TaintTrampoline.SLASH_NAME,
                "expandCapacity", "(ILjava/lang/Object;[C)V", false);
    }
}
