package valvirel.core.tainting.asm;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.env.JREInfo;
import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.ReflectionUtils;

/**
 * Injects, at the start of a string builder method, a call to
 * {@link TaintTrampoline}'s {@code ensureCapacity} with the method's arguments,
 * the builder, its {@code value} array and its {@code count}
 * (and its {@code coder} on JRE 9+).
 *
 */
class EnsureCapacityVisitor extends MethodVisitor
{
    private final String valueClass;
    private final String countClass;
    private final String inputDesc;
    private int stackSlots; // used to compute maxStack

    EnsureCapacityVisitor(final MethodVisitor mv, final Class targetClass,
                         final String methodDescriptor)
    {
        super(Opcodes.ASM9, mv);
        valueClass = ReflectionUtils
                .getDeclaringFieldOrFail(targetClass, "value")
                .getDeclaringClass()
                .getName()
                .replace('.', '/');
        countClass = ReflectionUtils
                .getDeclaringFieldOrFail(targetClass, "count")
                .getDeclaringClass()
                .getName()
                .replace('.', '/');
        inputDesc = methodDescriptor
                .replace("AbstractStringBuilder;", "CharSequence;")
                .replace("StringBuilder;", "CharSequence;")
                .replace("StringBuffer;", "CharSequence;")
                .replace("String;II", "CharSequence;II");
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

    private void injectJava9Code()
    {
        // load input values (params) on stack
        visitInputValues();

        // load value field on stack
        super.visitVarInsn(Opcodes.ALOAD, 0);
        super.visitInsn(Opcodes.DUP);
        super.visitFieldInsn(Opcodes.GETFIELD, valueClass, "value", "[B");

        // load count field on stack
        super.visitVarInsn(Opcodes.ALOAD, 0);
        super.visitFieldInsn(Opcodes.GETFIELD, countClass, "count", "I");

        // load coder field on stack
        super.visitVarInsn(Opcodes.ALOAD, 0);
        super.visitFieldInsn(Opcodes.GETFIELD, countClass, "coder", "B");

        // call trampoline
        final String desc = '(' + getInputDescriptor() + "Ljava/lang/Object;[BIB)V";
        super.visitMethodInsn(Opcodes.INVOKESTATIC, TaintTrampoline.SLASH_NAME,
                "ensureCapacity", desc, false);

        stackSlots = Type.getArgumentsAndReturnSizes(desc) >> 2;
    }

    private void injectJava8Code()
    {
        // load input values (params) on stack
        visitInputValues();

        // load value field on stack
        super.visitVarInsn(Opcodes.ALOAD, 0);
        super.visitInsn(Opcodes.DUP);
        super.visitFieldInsn(Opcodes.GETFIELD, valueClass, "value", "[C");

        // load count field on stack
        super.visitVarInsn(Opcodes.ALOAD, 0);
        super.visitFieldInsn(Opcodes.GETFIELD, countClass, "count", "I");

        // call trampoline
        final String desc = '(' + getInputDescriptor() + "Ljava/lang/Object;[CI)V";
        super.visitMethodInsn(Opcodes.INVOKESTATIC, TaintTrampoline.SLASH_NAME,
                "ensureCapacity", desc, false);

        stackSlots = Type.getArgumentsAndReturnSizes(desc) >> 2;
    }

    private void visitInputValues()
    {
        final Type[] args = Type.getArgumentTypes(inputDesc);
        int pos = 1;
        for (final Type arg : args) {
            super.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), pos);
            pos += arg.getSize();
        }
    }

    private String getInputDescriptor()
    {
        int end = inputDesc.indexOf(')');
        return inputDesc.substring(1, end);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals)
    {
        super.visitMaxs(Math.max(stackSlots, maxStack), maxLocals);
    }
}
