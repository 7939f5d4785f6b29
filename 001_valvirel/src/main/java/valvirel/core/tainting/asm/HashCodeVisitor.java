package valvirel.core.tainting.asm;

import java.lang.reflect.Field;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.ReflectionUtils;

/**
 * Replaces the body of {@code String.hashCode()} with
 *
 * <pre>
 *     return TaintTrampoline.hashCode(this, this.hash);
 * </pre>
 *
 * after which all further calls to this visitor are discarded.
 *
 */
class HashCodeVisitor extends MethodVisitor
{
    private final int hashVarIndex;
    private boolean staleHashVar;

    HashCodeVisitor(final ClassFileInfo cfi, final MethodVisitor mv)
    {
        super(Opcodes.ASM9, mv);
        hashVarIndex = cfi.getMaxLocals("hashCode", "()I");
        if (hashVarIndex < 0) {
            BuiltInSelfTest.TAINTING.fail("invalid state");
        }
    }

    @Override
    public void visitCode()
    {
        super.visitCode();
        super.visitVarInsn(Opcodes.ALOAD, 0); // this
        super.visitInsn(Opcodes.DUP);

        Field hashField = ReflectionUtils.getDeclaringField(String.class, "hash");
        if (hashField == null) {
            hashField = ReflectionUtils.getDeclaringFieldOrFail(String.class, "hashCode");
        }
        super.visitFieldInsn(Opcodes.GETFIELD, "java/lang/String", hashField.getName(), "I");
        super.visitMethodInsn(Opcodes.INVOKESTATIC, TaintTrampoline.SLASH_NAME,
                "hashCode", "(Ljava/lang/String;I)I", false);

        super.visitInsn(Opcodes.IRETURN);
        super.visitMaxs(2, 1);
        super.visitEnd();
        mv = null; // disable all calls
    }

    @Override
    public void visitFieldInsn(final int opcode, final String owner,
                               final String name, final String desc)
    {
        if (owner.equals("java/lang/String") && name.equals("hash") && desc.equals("I")) {
            // once the hash field is written, later reads must use the field
            // instead of the local variable holding the initial value
            if (opcode == Opcodes.PUTFIELD) {
                staleHashVar = true;
            }
            if (opcode == Opcodes.GETFIELD && !staleHashVar) {
                super.visitInsn(Opcodes.POP); // pop this
                super.visitVarInsn(Opcodes.ILOAD, hashVarIndex);
                return;
            }
        }

        super.visitFieldInsn(opcode, owner, name, desc);
    }

    @Override
    public void visitMaxs(int stack, int locals)
    {
        super.visitMaxs(Math.max(3, stack), locals + 1);
    }
}
