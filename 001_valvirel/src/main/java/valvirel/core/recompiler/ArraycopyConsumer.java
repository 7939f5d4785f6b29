/*
 * Rewrites calls to System.arraycopy whose source and target are both byte arrays or both char
 * arrays into calls to TaintPropagationTrampoline.arraycopyByteArray or arraycopyCharArray.
 * consumeMethodInsn filters calls by opcode, owner, name and descriptor.
 * tryInjectSpecializedArraycopy then reads the operand-stack types from the data-flow table at the
 * current instruction. It spills the five arguments into temporary locals and reloads them with
 * casts before the static call. Returning true reports that the call was handled; false leaves it
 * to other handling.
 */
package valvirel.core.recompiler;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

class ArraycopyConsumer extends MethodConsumer implements Opcodes
{
    private static final String SYSTEM_CLASS = "java/lang/System";
    private static final String ARRAYCOPY_METHOD = "arraycopy";
    private static final String ARRAYCOPY_DESC = "(Ljava/lang/Object;ILjava/lang/Object;II)V";
    private static final String TAINT_PROPAGATION_TRAMPOLINE = "valvirel/core/trampolines/TaintPropagationTrampoline";
    private static final Type BYTE_ARRAY_TYPE = Type.getObjectType("[B");
    private static final Type CHAR_ARRAY_TYPE = Type.getObjectType("[C");

    ArraycopyConsumer(RecompilerClassVisitor cv)
    {
        super(cv);
    }

    @Override public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf)
    {
        // Only the exact static System.arraycopy signature matches; every other call returns
        // false.
        if(opcode == INVOKESTATIC && SYSTEM_CLASS.equals(owner) && ARRAYCOPY_METHOD.equals(name) && ARRAYCOPY_DESC.equals(desc))
            return tryInjectSpecializedArraycopy();
        return false;
    }

    private boolean tryInjectSpecializedArraycopy()
    {
        final int current = getCurrentInstruction();
        final DataFlowTable table = getDataFlowTable();
        // With fewer than five stack entries, the five arraycopy arguments cannot all be present,
        // so no rewrite is attempted.
        if(table.getStackCount(current) < 5)
            return false;
        // Slots 0 and 2 are read as the source and target array types; a null or VOID_TYPE answer
        // stops the rewrite.
        final Type src = table.getCommonStackType(current, 0);
        final Type tgt = table.getCommonStackType(current, 2);
        if(src == null || tgt == null || src == Type.VOID_TYPE || tgt == Type.VOID_TYPE)
            return false;
        final String arraycopyOwner;
        final String arraycopyName;
        final String arraycopyDesc;
        // Both arrays must share the element type, so a byte[] to char[] copy, or an Object
        // source, keeps the plain call.
        if(src.equals(BYTE_ARRAY_TYPE) && tgt.equals(BYTE_ARRAY_TYPE))
        {
            arraycopyOwner = "[B";
            arraycopyName = "arraycopyByteArray";
            arraycopyDesc = "([BI[BII)V";
        }
        else if(src.equals(CHAR_ARRAY_TYPE) && tgt.equals(CHAR_ARRAY_TYPE))
        {
            arraycopyOwner = "[C";
            arraycopyName = "arraycopyCharArray";
            arraycopyDesc = "([CI[CII)V";
        }
        else
        {
            return false;
        }
        // Spill elements on stack into local variables:
        //      * to inject arguments to TaintPropagationTrampoline.* later on
        //      * used later, as well, to pass actual arguments to arraycopy (see below)
        final int storage = getInjector().allocTempVariables(5);
        // The stores pop in reverse order: length is on top, so it is stored first and sourceArray
        // last.
        getInjector().injectVarInsn(ISTORE, storage + 4); // length
        getInjector().injectVarInsn(ISTORE, storage + 3); // targetIndex
        getInjector().injectVarInsn(ASTORE, storage + 2); // targetArray
        getInjector().injectVarInsn(ISTORE, storage + 1); // sourceIndex
        getInjector().injectVarInsn(ASTORE, storage + 0); // sourceArray
        // Inject arraycopy:
        //      --> [stack: <empty>]
        //      --> TaintPropagationTrampoline.arraycopy*([arrayType;I[arrayType;II)V
        getInjector().injectVarInsn(ALOAD, storage + 0); // sourceArray
        // CHECKCAST narrows each reloaded reference to the exact array type that the trampoline
        // descriptor declares.
        getInjector().visitTypeInsn(CHECKCAST, arraycopyOwner);
        getInjector().injectVarInsn(ILOAD, storage + 1); // sourceIndex
        getInjector().injectVarInsn(ALOAD, storage + 2); // targetArray
        getInjector().visitTypeInsn(CHECKCAST, arraycopyOwner);
        getInjector().injectVarInsn(ILOAD, storage + 3); // targetIndex
        getInjector().injectVarInsn(ILOAD, storage + 4); // length
        // The trampoline consumes all five reloaded arguments and returns void, so the stack
        // afterwards is what the System.arraycopy call would leave.
        getInjector().visitMethodInsn(INVOKESTATIC, TAINT_PROPAGATION_TRAMPOLINE, arraycopyName, arraycopyDesc, false);
        return true;
    }
}
