/*
 * Rewrites method bytecode so that each read of String's cached hash field becomes a call to
 * String.hashCode(). Both instructions pop a String reference and push an int, so the stack shape
 * is unchanged and no surrounding instruction needs adjustment.
 */
package valvirel.core.tainting.asm;

import java.lang.reflect.Field;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.utils.ReflectionUtils;

/**
 * Replaces every read of the String hash field ({@code hash} or
 * {@code hashCode}) with a call to {@code String.hashCode()}.
 *
 */
class GetFieldHashCodeVisitor extends MethodVisitor
{
    private final String hashCodeFieldName;

    GetFieldHashCodeVisitor(final MethodVisitor mv)
    {
        super(Opcodes.ASM9, mv);
        // The field name differs between runtimes: "hash" is tried first, then "hashCode", failing
        // if neither exists.
        Field hashField = ReflectionUtils.getDeclaringField(String.class, "hash");
        if (hashField == null) {
            hashField = ReflectionUtils.getDeclaringFieldOrFail(String.class, "hashCode");
        }
        hashCodeFieldName = hashField.getName();
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc)
    {
        if (opcode == Opcodes.GETFIELD
                && owner.equals("java/lang/String")
                && name.equals(hashCodeFieldName)
                && desc.equals("I")) {
            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                    "java/lang/String", "hashCode", "()I", false);
        } else {
            // Writes, other fields and other owners pass through unchanged.
            super.visitFieldInsn(opcode, owner, name, desc);
        }
    }
}
