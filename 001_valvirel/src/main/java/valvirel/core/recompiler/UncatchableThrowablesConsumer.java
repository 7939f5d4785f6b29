/*
 * Reports every throwable caught by a Throwable or InvocationTargetException handler to
 * UncatchableThrowablesTrampoline.evaluate. consumeTryCatchBlock records each such handler label;
 * ASM visits try/catch blocks before their labels. When consumeLabel later meets one, the label
 * becomes pending. If the very next instruction is a POP or ASTORE of the caught throwable, the
 * call is injected there. Any other visited instruction clears the pending label, so handlers that
 * begin differently are left alone.
 */
package valvirel.core.recompiler;

import java.util.LinkedList;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import valvirel.core.trampolines.UncatchableThrowablesTrampoline;

class UncatchableThrowablesConsumer extends MethodConsumer implements Opcodes {
    private final static String TRAMPOLINE_CLASS_NAME = UncatchableThrowablesTrampoline.class.getName().replace('.', '/');
    /**
     * Handler labels of qualifying catch blocks in the current method, created on first use.
     */
    private LinkedList<Label> allCatchBlockStartLabels;
    /**
     * Handler label just visited; only the instruction right after it can be instrumented.
     */
    private Label pendingCatchBlockStartLabel;

    @Override
    public boolean consumeMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        // Clears per-method state so labels from the previous method never match.
        if (allCatchBlockStartLabels != null)
            allCatchBlockStartLabels.clear();

        pendingCatchBlockStartLabel = null;

        return super.consumeMethod(access, name, descriptor, signature, exceptions);
    }

    @Override
    public boolean consumeLabel(Label label) {
        // Removing the label means each handler is matched once.
        if (allCatchBlockStartLabels != null && allCatchBlockStartLabels.remove(label)) {
            pendingCatchBlockStartLabel = label;
        }

        return false;
    }

    @Override
    public boolean consumeInsn(int opcode) {
        if (pendingCatchBlockStartLabel != null && opcode == POP) {
            // TOS=throwable
            getInjector().visitMethodInsn(INVOKESTATIC, TRAMPOLINE_CLASS_NAME, "evaluate", "(Ljava/lang/Throwable;)V", false);

            pendingCatchBlockStartLabel = null;

            return true;
        }

        return noConsume();
    }

    @Override
    public boolean consumeVarInsn(int opcode, int varIndex) {
        if (pendingCatchBlockStartLabel != null && opcode == ASTORE) {
            // TOS=throwable
            getInjector().injectVarInsn(opcode, varIndex);
            // The throwable is stored first, then reloaded so evaluate gets it while the local
            // keeps its value.
            getInjector().injectVarInsn(ALOAD, varIndex);
            getInjector().visitMethodInsn(INVOKESTATIC, TRAMPOLINE_CLASS_NAME, "evaluate", "(Ljava/lang/Throwable;)V", false);

            pendingCatchBlockStartLabel = null;

            return true;
        }

        return noConsume();
    }

    @Override
    public boolean consumeIntInsn(int opcode, int operand) {
        return noConsume();
    }

    @Override
    public boolean consumeTypeInsn(int opcode, String type) {
        return noConsume();
    }

    @Override
    public boolean consumeMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        return noConsume();
    }

    @Override
    public boolean consumeInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle, Object... bootstrapMethodArguments) {
        return noConsume();
    }

    @Override
    public boolean consumeJumpInsn(int opcode, Label label) {
        return noConsume();
    }

    @Override
    public boolean consumeLdcInsn(Object value) {
        return noConsume();
    }

    @Override
    public boolean consumeIincInsn(int varIndex, int increment) {
        return noConsume();
    }

    @Override
    public boolean consumeTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        return noConsume();
    }

    @Override
    public boolean consumeLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        return noConsume();
    }

    @Override
    public boolean consumeMultiANewArrayInsn(String descriptor, int numDimensions) {
        return noConsume();
    }

    @Override
    public boolean consumeTryCatchBlock(Label start, Label end, Label handler, String type) {
        // Only these two catch types are tracked; other catch types and finally blocks, whose type
        // is null, are ignored.
        if ("java/lang/Throwable".equals(type) || "java/lang/reflect/InvocationTargetException".equals(type)) {
            if (allCatchBlockStartLabels == null)
                allCatchBlockStartLabels = new LinkedList<>();

            allCatchBlockStartLabels.addLast(handler);
        }

        return false;
    }

    @Override
    public boolean consumeLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) {
        return noConsume();
    }

    UncatchableThrowablesConsumer(RecompilerClassVisitor classVisitor) {
        super(classVisitor);
    }

    /**
     * Every instruction callback not handled above ends here, so a pending label never survives an
     * intervening instruction.
     */
    private boolean noConsume() {
        pendingCatchBlockStartLabel = null;
        return false;
    }
}
