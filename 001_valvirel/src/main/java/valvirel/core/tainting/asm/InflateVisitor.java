package valvirel.core.tainting.asm;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.ReflectionUtils;

/**
 * Routes every store to the {@code byte[] value} field through
 * {@link TaintTrampoline}'s {@code inflate}, which receives the object,
 * the new array, the current array and the {@code count} field, and
 * returns the array that is actually stored.
 *
 */
class InflateVisitor extends MethodVisitor
{
    private String valueClass;

    InflateVisitor(final MethodVisitor mv, final Class targetClass)
    {
        super(Opcodes.ASM9, mv);
        valueClass = ReflectionUtils
                .getDeclaringFieldOrFail(targetClass, "value")
                .getDeclaringClass()
                .getName()
                .replace('.', '/');
    }

    @Override
    public void visitFieldInsn(final int opcode, final String owner,
                               final String name, final String desc)
    {
        if (opcode == Opcodes.PUTFIELD && owner.equals(valueClass)
                && name.equals("value") && desc.equals("[B")) {
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitFieldInsn(Opcodes.GETFIELD, valueClass, "value", "[B");
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitFieldInsn(Opcodes.GETFIELD, valueClass, "count", "I");
            super.visitMethodInsn(Opcodes.INVOKESTATIC, TaintTrampoline.SLASH_NAME,
                    "inflate", "(Ljava/lang/Object;[B[BI)[B", false);
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitInsn(Opcodes.SWAP);
        }

        super.visitFieldInsn(opcode, owner, name, desc);
    }

    @Override
    public void visitMaxs(final int stack, final int locals)
    {
        super.visitMaxs(Math.max(4, stack), locals);
    }
}
