package valvirel.core.tainting.asm;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.trampolines.TaintTrampoline;

/**
 * Replaces the body of trimToSize with a single call to TaintTrampoline.trimToSize(this).
 */
class TrimToSizeVisitor extends MethodVisitor {

  TrimToSizeVisitor(MethodVisitor mv) {
    super(Opcodes.ASM9, mv);
  }

  @Override
  public void visitCode() {
    super.visitVarInsn(Opcodes.ALOAD, 0);
    super.visitMethodInsn(
              Opcodes.INVOKESTATIC,
              TaintTrampoline.SLASH_NAME,
              "trimToSize",
              "(Ljava/lang/Object;)V",
              false
    );
    super.visitInsn(Opcodes.RETURN);
    // The stack holds at most one reference, and the only local is this.
    super.visitMaxs(1, 1);
    super.visitEnd();
    // Drop the original body: with no delegate, the remaining visit calls for this method are discarded,
    // so the method consists only of the call to the trampoline.
    mv = null;
  }
}
