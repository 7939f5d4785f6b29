/*
 * Injects calls to the patch trampoline into each method of a recompiled class that has patches:
 * at method entry, before each instruction or line, around field reads and writes and method
 * calls, after their results, at returns and in a catch-all Throwable handler. Every injection
 * follows one pattern. It allocates a frame object on the operand stack, moves operands and saves
 * locals into it, calls invokePatch with the compiled patch key and may return early, then reloads
 * locals and operands from the frame and pops it. The callbacks must arrive in the order
 * consumeMethod, consumeCode, the instruction callbacks, consumeMaxs and visitClassEnd, because
 * per-method state set in one is read by the later ones. Return-point patches are queued and
 * emitted when the next patchable instruction arrives, and an error patch keeps one try block open
 * from the prologue until consumeMaxs.
 */
package valvirel.core.armr.patch;

import static renlera.api.patch.ArmrPatchType.CALL;
import static renlera.api.patch.ArmrPatchType.CALLRETURN;
import static renlera.api.patch.ArmrPatchType.CALLSITE;
import static renlera.api.patch.ArmrPatchType.ENTRY;
import static renlera.api.patch.ArmrPatchType.ERROR;
import static renlera.api.patch.ArmrPatchType.EXIT;
import static renlera.api.patch.ArmrPatchType.INSTRUCTION;
import static renlera.api.patch.ArmrPatchType.LINE;
import static renlera.api.patch.ArmrPatchType.READ;
import static renlera.api.patch.ArmrPatchType.READRETURN;
import static renlera.api.patch.ArmrPatchType.READSITE;
import static renlera.api.patch.ArmrPatchType.WRITE;
import static renlera.api.patch.ArmrPatchType.WRITERETURN;
import static renlera.api.patch.ArmrPatchType.WRITESITE;
import static org.objectweb.asm.Opcodes.*;

import renlera.api.patch.ArmrPatchType;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.recompiler.ClassReaderVerifier;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodInjector;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.recompiler.RecompilerError;
import valvirel.core.recompiler.asm.AdditionalOpcodes;
import valvirel.core.trampolines.PatchTrampoline;

/**
 * Every consume callback returns false except consumeFieldInsn and consumeMethodInsn, which return
 * true when a READ, WRITE or CALL patch was injected in place of the instruction's effect.
 */
final class PatchRuleConsumer extends MethodConsumer implements AdditionalOpcodes {

    private static final LogCategory LOG_CATEGORY = LogCategory.ARMR;

    /**
     * Internal, slash-separated name of the class whose static methods are the target of every
     * method call this consumer injects.
     */
    private static final String trampolineClass = PatchTrampoline.SLASH_NAME;

    private static final String invokePatchMethodName = "invokePatch";

    /**
     * Compared with equals in restoreValueToStack, where Object and String need no cast after
     * restoring; OBJECT_TYPE is also the type used when a local or operand has no known type.
     */
    private static final Type OBJECT_TYPE = Type.getObjectType("java/lang/Object");
    private static final Type STRING_TYPE = Type.getObjectType("java/lang/String");

    /**
     * Enables the per-class patch statistics logged in visitClassEnd.
     */
    private final boolean isDebug;
    /**
     * Supplies the patch list of each method, looked up from its name and descriptor.
     */
    private final ClassPatchAccessor classPatches;
    /**
     * This class loader and the raw class bytes below are passed to every Patch.compile call.
     */
    private final ClassLoader recompiledClassClassLoader;
    private final byte[] currentClassBytes;
    /**
     * Patches for the method being visited, set by consumeMethod; when empty,
     * isInstructionPatchable blocks all injection.
     */
    private List<Patch> functionPatches;
    /**
     * Decides whether local 0 is treated as this: it adds the HAS_THIS_REF_VARIABLE flag and makes
     * local restores start at 1.
     */
    private boolean isCurrentMethodStatic;
    /**
     * Line number from the latest consumeLineNumber, or -1 once it has been offered to LINE
     * patches.
     */
    private int lineNumber = -1;
    /**
     * Locals plus operand slots of the frame currently being filled, used to rebase negative frame
     * indexes; -1 while no frame is open.
     */
    private int allocdSlots = -1;
    /**
     * CALLRETURN, READRETURN and WRITERETURN patches waiting for the next patchable instruction;
     * null when nothing is queued.
     */
    private ArrayList<PendingReturnPatch> pendingReturnPatches;
    /**
     * Non-null from the point an ERROR patch compiles until consumeMaxs closes its try block.
     */
    private PendingErrorPatch pendingErrorPatch;

    /**
     * Receives the markApplied, markSuppressedPatch and markPatchesOnSameLocation calls and is
     * queried for the statistics in visitClassEnd.
     */
    private final PatchController patchController;
    /**
     * Counts each match of a site, read, write, call or return patch, and its matchesOccurrence
     * decides whether this occurrence is injected.
     */
    private final OccurrenceCounter occurrencesCounter;

    /**
     * Labels and stack-map frame of the single method-wide try/catch used by ERROR patches;
     * startFrame stays null until the try block has actually begun.
     */
    private static final class PendingErrorPatch {
        final Label startTryBlock = new Label();
        final Label endTryBlock = new Label();
        final Label startCatchBlock = new Label();
        MethodInjector.Frame startFrame;

        /**
         * Meant to be called once per instance; a second call is reported to the recompiler
         * self-test when enabled, and the frame is still overwritten.
         */
        void saveStartFrame(MethodInjector.Frame startFrame) {
            if(this.startFrame != null)
                BuiltInSelfTest.RECOMPILER.failIfEnabled("invalid state");

            this.startFrame = startFrame;
        }
    }

    /**
     * Return-point patch compiled at its field or method instruction but emitted at the next
     * patchable instruction, once that instruction's result is on the stack; descriptor is the
     * accessed field's or called method's descriptor.
     */
    private static final class PendingReturnPatch {
        final Patch patch;
        final String descriptor;
        final CompileResult result;

        PendingReturnPatch(Patch patch, String descriptor, CompileResult result) {
            this.patch = patch;
            this.descriptor = descriptor;
            this.result = result;
        }
    }

    PatchRuleConsumer(
            boolean isDebug,
            RecompilerClassVisitor visitor,
            ClassPatchAccessor classPatches) {

        super(visitor);
        this.isDebug = isDebug;
        this.recompiledClassClassLoader = getClassVisitor().getRecompiledClass().getRecompiledClassClassLoader();
        // The cast requires the class reader to be a ClassReaderVerifier; its byte array serves as
        // the class bytes for compiling patches.
        this.currentClassBytes = ((ClassReaderVerifier)getClassReader()).b;
        this.classPatches = classPatches;

        // With occurrence-based patches one controller both counts occurrences and is handed to
        // PatchController, so both share its state; otherwise NO_COUNTER is used and
        // PatchController receives null.
        if(classPatches.hasOccurrences()) {
            PatchOccurrencesController controller = new PatchOccurrencesController(classPatches);
            this.occurrencesCounter = controller;
            this.patchController = new PatchController(controller);

        } else {
            this.occurrencesCounter = OccurrenceCounter.NO_COUNTER;
            this.patchController = new PatchController(null);
        }
    }

    /**
     * Runs at the start of each method; with no patches it returns before resetting per-method
     * state, which does no harm because isInstructionPatchable then blocks all injection.
     */
    @Override
    public boolean consumeMethod(
            int access,
            String name,
            String desc,
            String signature,
            String[] exceptions) {

        super.consumeMethod(access, name, desc, signature, exceptions);
        MemberInfo info = toMemberInfo(name, desc);
        functionPatches = classPatches.getPatchesForMember(info);

        if(functionPatches.isEmpty())
            return false;

        // Abstract and native methods have no code to instrument, so the patches are only notified
        // and per-method state is left as it was.
        if((access & Opcodes.ACC_ABSTRACT) != 0 || (access & Opcodes.ACC_NATIVE) != 0) {

            // notify patches even if we don't have any code, but still no bytecode generation

            for(Patch patch : functionPatches) {
                patch.onAbstractOrNativeMethod();
            }
            return false;
        }

        isCurrentMethodStatic = (access & Opcodes.ACC_STATIC) != 0;
        // Clears state a previous method may have left behind, such as an unconsumed line number
        // or a return patch queued after its last instruction.
        lineNumber = -1;
        pendingReturnPatches = null;
        pendingErrorPatch = null;
        return false;
    }

    /**
     * Emits the call that runs the compiled patch: with the frame on top it pushes the patch key,
     * a long, and calls invokePatch(frame, key), whose returned object then serves as the frame
     * for the restore steps.
     */
    private void injectPatchInvoke(CompileResult result) {

        getInjector().allocTempStack(4);

        getInjector().visitLdcInsn(result.getPatchKey());
        getInjector().visitMethodInsn(INVOKESTATIC, PatchRuleConsumer.trampolineClass, PatchRuleConsumer.invokePatchMethodName, "(Ljava/lang/Object;J)Ljava/lang/Object;", false);

        int currentInstruction = getCurrentInstruction();

        // The early-return check is left out only in a constructor while the data-flow table
        // reports VOID for local 0; everywhere else the patch may end the method.
        if(!methodName.equals("<init>") ||
                getDataFlowTable().getCommonLocalsType(currentInstruction, 0) != Type.VOID_TYPE) {

            // The frame saved here is placed at endLabel, so the fall-through path has a valid
            // stack map.
            getInjector().saveFrame();
            getInjector().visitInsn(Opcodes.DUP);

            // isReturned consumes the duplicate; when it yields false the jump skips the early
            // return and the result object stays on the stack as the frame.
            getInjector().visitMethodInsn(INVOKESTATIC, PatchRuleConsumer.trampolineClass, "isReturned", "(Ljava/lang/Object;)Z", false);
            Label endLabel = new Label();
            getInjector().visitJumpInsn(Opcodes.IFEQ, endLabel);

            // Otherwise the method's own return value is taken from the result object and returned
            // with the matching opcode; for example a String method calls returnReference, casts
            // to java/lang/String and emits ARETURN, while a void method emits just RETURN.
            Type returnType = Type.getReturnType(methodDesc);
            injectLoadReturnValue(returnType);

            getInjector().visitInsn(returnType.getOpcode(Opcodes.IRETURN));

            getInjector().visitSavedFrame(endLabel);
        }
    }

    /**
     * Consumes the trampoline result and pushes the value to return, typed for returnType; VOID
     * pushes nothing, and sorts other than primitives, arrays and objects are an invalid state.
     */
    private void injectLoadReturnValue(Type returnType) {
        String trampolineMethod;
        String trampolineDesc;

        switch(returnType.getSort()) {
            case Type.VOID: {
                trampolineMethod = null;
                trampolineDesc = null;
                break;
            }
            case Type.BOOLEAN: {
                trampolineMethod = "returnBoolean";
                trampolineDesc = "(Ljava/lang/Object;)Z";
                break;
            }
            case Type.CHAR: {
                trampolineMethod = "returnChar";
                trampolineDesc = "(Ljava/lang/Object;)C";
                break;
            }
            case Type.BYTE: {
                trampolineMethod = "returnByte";
                trampolineDesc = "(Ljava/lang/Object;)B";
                break;
            }
            case Type.SHORT: {
                trampolineMethod = "returnShort";
                trampolineDesc = "(Ljava/lang/Object;)S";
                break;
            }
            case Type.INT: {
                trampolineMethod = "returnInt";
                trampolineDesc = "(Ljava/lang/Object;)I";
                break;
            }
            case Type.FLOAT: {
                trampolineMethod = "returnFloat";
                trampolineDesc = "(Ljava/lang/Object;)F";
                break;
            }
            case Type.LONG: {
                trampolineMethod = "returnLong";
                trampolineDesc = "(Ljava/lang/Object;)J";
                break;
            }
            case Type.DOUBLE: {
                trampolineMethod = "returnDouble";
                trampolineDesc = "(Ljava/lang/Object;)D";
                break;
            }
            case Type.ARRAY:
            case Type.OBJECT: {
                trampolineMethod = "returnReference";
                trampolineDesc = "(Ljava/lang/Object;)Ljava/lang/Object;";
                break;
            }
            default: {
                throw RecompilerError.invalidState();
            }
        }

        if(returnType.getSort() != Type.VOID) {
            getInjector().visitMethodInsn(INVOKESTATIC, PatchRuleConsumer.trampolineClass, trampolineMethod, trampolineDesc, false);

            // returnReference yields a plain Object, so array and object results are cast to the
            // declared return type for the verifier.
            if(returnType.getSort() == Type.ARRAY ||
                    returnType.getSort() == Type.OBJECT)

                getInjector().visitTypeInsn(Opcodes.CHECKCAST, returnType.getInternalName());
        }
    }

    /**
     * Pushes a new frame object through allocFrame(low, high): low carries the locals count plus
     * flags, high the number of operand slots.
     */
    private void injectFrameAlloc(Patch patch, int localsCount, int stackCount) {

        // Kept so negative frame indexes can be rebased; with 3 locals and 2 operand slots
        // allocdSlots is 5, so index -1 becomes 4.
        allocdSlots = localsCount + stackCount;
        // Only the low eight bits of each count are passed: 300 locals would arrive as 44.
        int lowFrameFlags = localsCount & 0xFF;
        int highFrameFlags = stackCount & 0xFF;

        if(!isCurrentMethodStatic)
            lowFrameFlags |= FrameImpl.HAS_THIS_REF_VARIABLE;

        ArmrPatchType patchType = patch.getType();

        // For call, read and write kinds whose instruction takes an object reference operand, the
        // frame is flagged as having one among its operands.
        if(patchType == CALLSITE || patchType == CALL ||
                patchType == READSITE || patchType == READ ||
                patchType == WRITESITE || patchType == WRITE) {

            int currentOpcode = getCurrentOpcode();

            if(currentOpcode == GETFIELD || currentOpcode == PUTFIELD ||
                    currentOpcode == INVOKEVIRTUAL || currentOpcode == INVOKEINTERFACE ||
                    currentOpcode == INVOKESPECIAL)

                lowFrameFlags |= FrameImpl.HAS_THIS_REF_OPERAND;
        }

        getInjector().allocTempStack(5);

        getInjector().visitIntInsn(SIPUSH, lowFrameFlags);
        getInjector().visitIntInsn(SIPUSH, highFrameFlags);

        getInjector().visitMethodInsn(INVOKESTATIC, PatchRuleConsumer.trampolineClass, "allocFrame", "(II)Ljava/lang/Object;", false);
    }

    /**
     * Drops the frame object left on top by the last restore step; from here on no frame is open.
     */
    private void injectFrameDealloc() {
        getInjector().visitInsn(POP);
        allocdSlots = -1;
    }

    /**
     * Consumes the value just below the frame and stores it in frame slot index: with [value,
     * frame] on the stack it pushes index and calls saveX(value, frame, index), whose returned
     * object takes the frame's place.
     */
    private void saveValueFromStack(int index, Type type) {
        String trampolineMethod;
        String trampolineDesc;

        switch(type.getSort()) {
            case Type.BOOLEAN: {
                trampolineMethod = "saveBoolean";
                trampolineDesc = "(ZLjava/lang/Object;I)Ljava/lang/Object;";
                break;
            }
            case Type.CHAR: {
                trampolineMethod = "saveChar";
                trampolineDesc = "(CLjava/lang/Object;I)Ljava/lang/Object;";
                break;
            }
            case Type.BYTE: {
                trampolineMethod = "saveByte";
                trampolineDesc = "(BLjava/lang/Object;I)Ljava/lang/Object;";
                break;
            }
            case Type.SHORT: {
                trampolineMethod = "saveShort";
                trampolineDesc = "(SLjava/lang/Object;I)Ljava/lang/Object;";
                break;
            }
            case Type.INT: {
                trampolineMethod = "saveInt";
                trampolineDesc = "(ILjava/lang/Object;I)Ljava/lang/Object;";
                break;
            }
            case Type.FLOAT: {
                trampolineMethod = "saveFloat";
                trampolineDesc = "(FLjava/lang/Object;I)Ljava/lang/Object;";
                break;
            }
            case Type.LONG: {
                trampolineMethod = "saveLong";
                trampolineDesc = "(JLjava/lang/Object;I)Ljava/lang/Object;";
                break;
            }
            case Type.DOUBLE: {
                trampolineMethod = "saveDouble";
                trampolineDesc = "(DLjava/lang/Object;I)Ljava/lang/Object;";
                break;
            }
            case Type.ARRAY:
            case Type.OBJECT: {
                trampolineMethod = "saveReference";
                trampolineDesc = "(Ljava/lang/Object;Ljava/lang/Object;I)Ljava/lang/Object;";
                break;
            }
            default: {
                throw RecompilerError.invalidState(type.toString());
            }
        }

        // Negative indexes count back from the end of the frame being filled, using allocdSlots.
        if(index < 0)
            index += allocdSlots;

        // SIPUSH carries a signed 16-bit value, so the index has to fit in -32768..32767.
        getInjector().visitIntInsn(SIPUSH, index);
        getInjector().visitMethodInsn(INVOKESTATIC, PatchRuleConsumer.trampolineClass, trampolineMethod, trampolineDesc, false);
    }

    /**
     * @return true if the value pushed has a known type;
     *         false if its type is unknown (null)
     */
    private boolean restoreValueToStack(int index, Type type) {
        // Duplicates the frame and calls restoreX(frame, index), leaving [frame, value]; the
        // restore call is chosen by type, and a null type is read back as a plain reference.
        String trampolineMethod;
        String trampolineDesc;

        boolean knownType;

        switch(type != null ? type.getSort() : Type.OBJECT) {
            case Type.BOOLEAN: {
                trampolineMethod = "restoreBoolean";
                trampolineDesc = "(Ljava/lang/Object;I)Z";
                knownType = true;
                break;
            }
            case Type.CHAR: {
                trampolineMethod = "restoreChar";
                trampolineDesc = "(Ljava/lang/Object;I)C";
                knownType = true;
                break;
            }
            case Type.BYTE: {
                trampolineMethod = "restoreByte";
                trampolineDesc = "(Ljava/lang/Object;I)B";
                knownType = true;
                break;
            }
            case Type.SHORT: {
                trampolineMethod = "restoreShort";
                trampolineDesc = "(Ljava/lang/Object;I)S";
                knownType = true;
                break;
            }
            case Type.INT: {
                trampolineMethod = "restoreInt";
                trampolineDesc = "(Ljava/lang/Object;I)I";
                knownType = true;
                break;
            }
            case Type.FLOAT: {
                trampolineMethod = "restoreFloat";
                trampolineDesc = "(Ljava/lang/Object;I)F";
                knownType = true;
                break;
            }
            case Type.LONG: {
                trampolineMethod = "restoreLong";
                trampolineDesc = "(Ljava/lang/Object;I)J";
                knownType = true;
                break;
            }
            case Type.DOUBLE: {
                trampolineMethod = "restoreDouble";
                trampolineDesc = "(Ljava/lang/Object;I)D";
                knownType = true;
                break;
            }
            case Type.ARRAY:
            case Type.OBJECT: {
                // String has its own restore call, so it comes back already typed and needs no
                // cast.
                if(PatchRuleConsumer.STRING_TYPE.equals(type)) {
                    trampolineMethod = "restoreString";
                    trampolineDesc = "(Ljava/lang/Object;I)Ljava/lang/String;";
                    knownType = true;
                    break;
                }
                trampolineMethod = "restoreReference";
                trampolineDesc = "(Ljava/lang/Object;I)Ljava/lang/Object;";
                // Other reference types come back as Object and count as known only when the
                // expected type is Object itself.
                knownType = PatchRuleConsumer.OBJECT_TYPE.equals(type);
                break;
            }
            default: {
                throw RecompilerError.invalidState();
            }
        }

        getInjector().visitInsn(DUP);

        if(index < 0)
            index += allocdSlots;

        getInjector().visitIntInsn(SIPUSH, index);

        getInjector().visitMethodInsn(INVOKESTATIC, PatchRuleConsumer.trampolineClass, trampolineMethod, trampolineDesc, false);

        // Non-Object references are cast to the expected type; a null type leaves an Object the
        // caller must resolve, which false signals.
        if(knownType)
            return true;

        if(type != null) {
            getInjector().visitTypeInsn(Opcodes.CHECKCAST, type.getInternalName());
            return true;
        }
        return false;
    }

    /**
     * Stores an Object-typed value into a local whose type differs between control-flow paths:
     * with [frame, value] on the stack it asks the trampoline which competing type applies and
     * branches through a tableswitch to a CHECKCAST and store for that type.
     */
    private void injectTypeInferenceStoreTable(int instruction, int localIndex) {
        if(localIndex < 0)
            throw RecompilerError.invalidState();

        // The candidates come from the data-flow table for this instruction and local; with none
        // there is nothing to switch on, so it is treated as an invalid state.
        Type[] possibleTypes = getDataFlowTable().getCompetingLocalsTypes(instruction, localIndex);

        if(possibleTypes == null || possibleTypes.length == 0)
            throw RecompilerError.invalidState();

        getInjector().allocTempStack(6);
        // Brings the frame back on top so inferVariable(frame, localIndex) can be called while the
        // value stays underneath.
        getInjector().visitInsn(SWAP);

        getInjector().visitIntInsn(SIPUSH, localIndex);
        getInjector().visitMethodInsn(INVOKESTATIC, PatchRuleConsumer.trampolineClass, "inferVariable", "(Ljava/lang/Object;I)Ljava/lang/Object;", false);

        // The switch below treats the int from inference as an index into possibleTypes, in the
        // order the candidates are registered here.
        for(Type possibleType : possibleTypes) {

            if(possibleType == null)
                BuiltInSelfTest.RECOMPILER.fail("invalid null value");

            getInjector().visitLdcInsn(possibleType);
            getInjector().visitMethodInsn(INVOKESTATIC, PatchRuleConsumer.trampolineClass, "inferType", "(Ljava/lang/Object;Ljava/lang/Class;)Ljava/lang/Object;", false);
        }

        // DUP_X1 tucks a copy of the inference object under the value, giving [obj, value, obj];
        // inference consumes the top copy and the lower one remains as the frame after the store.
        getInjector().visitInsn(DUP_X1);
        getInjector().visitMethodInsn(INVOKESTATIC, PatchRuleConsumer.trampolineClass, "inference", "(Ljava/lang/Object;)I", false);

        Label defaultLabel = new Label();
        Label[] labels = new Label[possibleTypes.length];

        for(int i = 0; i < labels.length; i++) {
            labels[i] = new Label();
        }

        Label endLabel = new Label();

        // Cases 0 to n-1 select the candidates; with two candidates the switch covers 0 and 1 and
        // any other result takes the default.
        getInjector().visitTableSwitchInsn(0, labels.length -1, defaultLabel, labels);

        // One saved frame, taken with [obj, value] on the stack, is reused for every case label
        // and for the default.
        getInjector().saveFrame();

        for(int i = 0; i < labels.length; i++) {
            getInjector().visitSavedFrame(labels[i]);

            // CHECKCAST narrows the Object to the candidate, then that type's store opcode writes
            // the local.
            getInjector().visitTypeInsn(Opcodes.CHECKCAST, possibleTypes[i].getInternalName());
            getInjector().visitVarInsn(possibleTypes[i].getOpcode(Opcodes.ISTORE), localIndex);

            getInjector().visitJumpInsn(Opcodes.GOTO, endLabel);
        }

        // On an unmatched result the value is discarded and the local keeps its earlier content.
        getInjector().visitSavedFrame(defaultLabel);
        getInjector().visitInsn(Opcodes.POP);

        // A fresh frame, taken with only the inference object left, describes the common end point
        // of all branches.
        getInjector().saveFrame();

        getInjector().visitSavedFrame(endLabel);
    }

    /**
     * Writes a restored value into local index; when its type is unknown the value goes through
     * the type-inference switch instead of a direct store.
     */
    private void restoreValueToLocals(int instruction, int index, Type type) {
        if(restoreValueToStack(index, type)) {
            int opcode = type != null ? type.getOpcode(Opcodes.ISTORE) : Opcodes.ASTORE;

            getInjector().visitVarInsn(opcode, index);

        } else {
            injectTypeInferenceStoreTable(instruction, index);
        }
    }

    /**
     * Restores one local and returns how many slots to advance: 1 for VOID or an unknown type,
     * otherwise the type's size, so a long at local 3 moves the walk on to local 5.
     */
    private int restoreValueFromLocalsInfo(
            int instruction,
            int index,
            Type type) {

        // VOID slots are skipped without emitting code.
        if(type == Type.VOID_TYPE)
            return 1;

        restoreValueToLocals(instruction, index, type);
        return type != null ? type.getSize() : 1;
    }

    /**
     * Lists the operand types a field or invoke instruction consumes, bottom of stack first, read
     * from its member descriptor; used where the data-flow table has no type for those stack
     * slots.
     */
    private Type[] getOpcodeDescriptorTypes() {
        int currentOpcode = getCurrentOpcode();

        // Only the opcodes from PUTSTATIC to INVOKEINTERFACE are handled; GETSTATIC consumes no
        // operand, and every other opcode returns null.
        if(currentOpcode < PUTSTATIC || currentOpcode > INVOKEINTERFACE)
            return null;

        ArrayList<Type> types = new ArrayList<>();
        int currentInstruction = getCurrentInstruction();
        String descriptor = getDataFlowTable().readMemberDescriptor(currentInstruction);
        Type owner = null;
        Type[] arguments = null;

        switch(currentOpcode) {
            // For PUTSTATIC the one consumed operand's type is built from the member descriptor.
            case PUTSTATIC: {
                owner = Type.getObjectType(descriptor);
                break;
            }
            case GETFIELD: {
                owner = Type.getObjectType(getDataFlowTable().readMemberClass(currentInstruction));
                break;
            }
            case PUTFIELD: {
                owner = Type.getObjectType(getDataFlowTable().readMemberClass(currentInstruction));
                // PUTFIELD consumes the receiver and then the value above it.
                arguments = new Type[] { Type.getObjectType(descriptor) };
                break;
            }
            // Instance invokes add the receiver, then fall into the static case for the arguments.
            case INVOKEVIRTUAL:
            case INVOKESPECIAL:
            case INVOKEINTERFACE: {
                owner = Type.getObjectType(getDataFlowTable().readMemberClass(currentInstruction));
                // fall through
            }
            case INVOKESTATIC: {
                arguments = Type.getArgumentTypes(descriptor);
                break;
            }
            default: {
                throw RecompilerError.invalidState();
            }
        }

        if(owner != null) {
            types.add(owner);

            // Two-slot types are followed by VOID for their second slot so array positions match
            // stack slots; INVOKEVIRTUAL with (JI)V yields [owner, long, VOID, int].
            if(owner.getSize() > 1)
                types.add(Type.VOID_TYPE);
        }

        if(arguments != null) {

            for(Type argument : arguments) {
                types.add(argument);

                if(argument.getSize() > 1)
                    types.add(Type.VOID_TYPE);
            }
        }
        return types.toArray(new Type[0]);
    }

    /**
     * Reloads locals from the frame after the patch ran, stepping by the size returned per local;
     * instance methods start at 1, so this is never rewritten.
     */
    private void injectRestoreVariablesFromFrame(int instruction) {
        int localsCount = getDataFlowTable().getLocalsCount(instruction);

        for(int index = isCurrentMethodStatic ? 0 : 1; index < localsCount; ) {
            Type commonType = getDataFlowTable().getCommonLocalsType(instruction, index);

            index += restoreValueFromLocalsInfo(instruction, index, commonType);
        }
    }

    /**
     * Pushes back the operands that injectSaveOperandsToFrame moved into the frame, lowest slot
     * first, so they end up below the frame in their original order.
     */
    private void injectRestoreOperandsFromFrame(int instruction) {
        int stackCount = getDataFlowTable().getStackCount(instruction);

        if(stackCount == 0)
            return;

        // some stack types might be unknown;
        // this situation happens for certain instructions
        // where the stack is consumed by them: in this case,
        // the type can be inferred from the operands descriptor

        Type[] descriptorOperands = getOpcodeDescriptorTypes();
        // Descriptor operands occupy the top of the stack: 5 stack slots and 4 descriptor entries
        // give an offset of 1, so slot 0 can be typed only by the data-flow table.
        int descriptorOffset = stackCount - (descriptorOperands != null ? descriptorOperands.length : 0);

        // find the first of the known-typed operands right below the descriptor operands
        int index = descriptorOffset -1;

        // Walks down from just below the descriptor area over known-typed slots; the first slot
        // with no type stops it, and the slots beneath stay on the stack, matching where the save
        // loop stopped.
        while(index >= 0 && getDataFlowTable().getCommonStackType(instruction, index) != null) {
            index--;
        }
        index++;

        while(index < stackCount) {
            Type commonType = getDataFlowTable().getCommonStackType(instruction, index);

            if(commonType != null) {
                index += injectRestoreOperandFromFrame(index, commonType);
                continue;
            }

            // A typeless slot outside the descriptor area lies below the saved range, so meeting
            // one here is an invalid state.
            if(descriptorOperands == null || index < descriptorOffset)
                throw RecompilerError.invalidState();

            // Inside the descriptor area, the entry at the same distance from the offset supplies
            // the type.
            index += injectRestoreOperandFromFrame(index, descriptorOperands[index - descriptorOffset]);
        }
    }

    /**
     * Moves operands into the frame from the top of the stack down; each save consumes one value,
     * so this order is needed to reach the lower ones.
     */
    private void injectSaveOperandsToFrame(int instruction) {
        Type[] descriptorOperands = getOpcodeDescriptorTypes();
        int stackCount = getDataFlowTable().getStackCount(instruction);

        for(int index = 0; index < stackCount; index++) {
            // index counts from the top and indexInStack from the bottom: with 3 slots, index 0 is
            // stack slot 2.
            int indexInStack = stackCount - index -1;
            Type commonType = getDataFlowTable().getCommonStackType(instruction, indexInStack);

            if(commonType != null) {
                injectSaveOperandToFrame(indexInStack, commonType);

            } else if(descriptorOperands != null && index < descriptorOperands.length) {
                // When the table has no type, the descriptor entry at the same depth from the top
                // is used.
                injectSaveOperandToFrame(indexInStack, descriptorOperands[descriptorOperands.length - index -1]);

            } else {
                // The first slot typed by neither source ends saving; it and every slot below it
                // remain on the stack under the frame.
                break;
            }
        }
    }

    /**
     * Copies every local into the frame, local 0 included, so the patch sees this too; the locals
     * themselves are left unchanged.
     */
    private void injectSaveVariablesToFrame(int instruction) {
        int localsCount = getDataFlowTable().getLocalsCount(instruction);

        for(int index = 0; index < localsCount; index++) {
            injectSaveVariableToFrame(index, getDataFlowTable().getCommonLocalsType(instruction, index));
        }
    }

    /**
     * Pushes frame operand index and moves it under the frame, returning the slots consumed: 1 for
     * VOID or a value of unknown type, otherwise the type's size.
     */
    private int injectRestoreOperandFromFrame(int index, Type type) {
        if(index < 0)
            throw RecompilerError.invalidState();

        if(type == Type.VOID_TYPE)
            return 1;

        int slots = 1;
        // Operand positions are mapped to frame slots by FrameImpl.operandToFrameIndex.
        if(restoreValueToStack(FrameImpl.operandToFrameIndex(index), type)) {
            slots = type.getSize();
        }

        // SWAP cannot move a two-slot value, so for long and double [frame, value] is reordered
        // into [value, frame] with DUP2_X1 and POP2.
        if (slots == 1) {
            getInjector().visitInsn(SWAP);

        } else {
            getInjector().visitInsn(DUP2_X1);
            getInjector().visitInsn(POP2);
        }
        return slots;
    }

    /**
     * Loads local index and stores it in frame slot index; a local with no known type is read as a
     * reference.
     */
    private void injectSaveVariableToFrame(int index, Type type) {
        if(type == Type.VOID_TYPE)
            return;

        if(type == null)
            type = PatchRuleConsumer.OBJECT_TYPE;

        getInjector().visitVarInsn(type.getOpcode(Opcodes.ILOAD), index);

        // The loaded value is moved under the frame because the save call expects its arguments as
        // (value, frame, index).
        if(type.getSize() == 1) {
            getInjector().visitInsn(SWAP);

        } else {
            getInjector().visitInsn(DUP2_X1);
            getInjector().visitInsn(POP2);
        }
        saveValueFromStack(index, type);
    }

    /**
     * Saves the operand at stack position index, where 0 is the lowest operand involved, into the
     * frame; the value must already sit directly below the frame.
     */
    private void injectSaveOperandToFrame(int index, Type type) {
        if(index < 0)
            throw RecompilerError.invalidState();

        if(type == Type.VOID_TYPE)
            return;

        if(type == null)
            type = PatchRuleConsumer.OBJECT_TYPE;

        saveValueFromStack(FrameImpl.operandToFrameIndex(index), type);
    }

    /**
     * Runs before each patchable instruction: first any return-point patches queued at the
     * previous instruction, then LINE and INSTRUCTION patches for this position.
     */
    private void patchInstruction() {
        injectPendingReturnPatch();

        int currentInstruction = getCurrentInstruction();
        boolean linePatched = false;

        for(Patch patch : functionPatches) {

            // The pending line number is offered to every patch before it is cleared, so several
            // patches can share one line.
            if(lineNumber >= 0) {
                tryPatchingInstruction(patch, lineNumber, LINE, currentInstruction);
                linePatched = true;
            }

            tryPatchingInstruction(patch, currentInstruction, INSTRUCTION, currentInstruction);
        }

        // A line is used only by the first patchable instruction after its label, not by the rest
        // of the line.
        if(linePatched) {
            lineNumber = -1;
        }
    }

    /**
     * Injects the patch with the full frame, all locals and operands, when it matches type and
     * position; a patch whose compilation has errors is skipped without notice.
     */
    private void tryPatchingInstruction(
            Patch patch,
            int position,
            ArmrPatchType type,
            int currentInstruction) {

        if(patch.matches(type, position)) {

            // Compilation happens at each match, so a patch matching several positions is compiled
            // each time.
            CompileResult compileResult = patch.compile(recompiledClassClassLoader, currentClassBytes);

            if(!compileResult.hasCompilationErrors()) {

                injectInstructionCode(patch, currentInstruction, compileResult);
                patchController.markApplied(patch);
            }
        }
    }

    /**
     * Every matching ENTRY patch is injected in list order at the first instruction, and the
     * injected ones are then recorded as sharing one location.
     */
    private void patchEntry() {
        ArrayList<Patch> appliedPatches = new ArrayList<>();

        for(Patch patch : functionPatches) {
            if(patch.matches(ENTRY)) {
                CompileResult compileResult = patch.compile(recompiledClassClassLoader, currentClassBytes);

                if(!compileResult.hasCompilationErrors()) {
                    int currentInstruction = getCurrentInstruction();

                    injectInstructionCode(patch, currentInstruction, compileResult);
                    patchController.markApplied(patch);
                    appliedPatches.add(patch);
                }
            }
        }
        patchController.markPatchesOnSameLocation(appliedPatches);
    }

    /**
     * Called after the instruction patches of a return opcode, so the frame captures the return
     * value on top of the stack.
     */
    private void patchExit() {
        ArrayList<Patch> appliedPatches = new ArrayList<>();

        for(Patch patch : functionPatches) {
            if(patch.matches(EXIT)) {
                CompileResult compileResult = patch.compile(recompiledClassClassLoader, currentClassBytes);

                if(!compileResult.hasCompilationErrors()) {
                    int currentInstruction = getCurrentInstruction();

                    injectExitCode(patch, currentInstruction, compileResult);
                    patchController.markApplied(patch);
                    appliedPatches.add(patch);
                }
            }
        }
        patchController.markPatchesOnSameLocation(appliedPatches);
    }

    /**
     * Site patches run before the instruction and restore its operands afterwards, so the original
     * call still executes; several site patches can apply to one call.
     */
    private void patchCallSite(
            int opcode,
            String owner,
            String name,
            String desc) {

        ArrayList<Patch> appliedPatches = new ArrayList<>();

        for(Patch patch : functionPatches) {
            if(patch.matches(CALLSITE, owner, name, desc)) {
                // Each match is counted even when this occurrence is not injected, so the count
                // covers all matching calls.
                occurrencesCounter.seenPatch(patch);

                if(occurrencesCounter.matchesOccurrence(patch)) {

                    CompileResult compileResult = patch.compile(recompiledClassClassLoader, currentClassBytes);

                    if (!compileResult.hasCompilationErrors()) {
                        injectCallSiteCode(patch, opcode, owner, name, desc, compileResult);
                        patchController.markApplied(patch);
                        appliedPatches.add(patch);
                    }
                }
            }
        }
        patchController.markPatchesOnSameLocation(appliedPatches);
    }

    /**
     * Like patchCallSite for field reads: the GETFIELD receiver is saved and restored, so the read
     * still runs.
     */
    private void patchReadSite(int opcode, String owner, String name) {
        ArrayList<Patch> appliedPatches = new ArrayList<>();

        for(Patch patch : functionPatches) {
            if(patch.matches(READSITE, owner, name)) {
                occurrencesCounter.seenPatch(patch);

                if(occurrencesCounter.matchesOccurrence(patch)) {
                    CompileResult compileResult = patch.compile(recompiledClassClassLoader, currentClassBytes);

                    if(!compileResult.hasCompilationErrors()) {
                        injectReadSiteCode(patch, opcode, owner, compileResult);
                        patchController.markApplied(patch);
                        appliedPatches.add(patch);
                    }
                }
            }
        }
        patchController.markPatchesOnSameLocation(appliedPatches);
    }

    /**
     * Write sites put the stored value and any receiver back on the stack after the patch, so the
     * original store executes.
     */
    private void patchWriteSite(
            int opcode,
            String owner,
            String name,
            String desc) {

        ArrayList<Patch> appliedPatches = new ArrayList<>();

        for(Patch patch : functionPatches) {
            if(patch.matches(WRITESITE, owner, name)) {
                occurrencesCounter.seenPatch(patch);

                if(occurrencesCounter.matchesOccurrence(patch)) {
                    CompileResult compileResult = patch.compile(recompiledClassClassLoader, currentClassBytes);

                    if(!compileResult.hasCompilationErrors()) {
                        injectWriteSiteCode(patch, opcode, owner, desc, compileResult);
                        patchController.markApplied(patch);
                        appliedPatches.add(patch);
                    }
                }
            }
        }
        patchController.markPatchesOnSameLocation(appliedPatches);
    }

    /**
     * Creates the queue on first use; injectPendingReturnPatch drains it.
     */
    private void savePendingReturnPatch(
            Patch patch,
            String desc,
            CompileResult result) {

        if(pendingReturnPatches == null)
            pendingReturnPatches = new ArrayList<>();

        pendingReturnPatches.add(new PendingReturnPatch(patch, desc, result));
    }

    /**
     * Queued rather than injected because the value read is on the stack only after the read
     * instruction itself has run.
     */
    private void patchReadReturn(
            String owner,
            String name,
            String desc) {

        ArrayList<Patch> appliedPatches = new ArrayList<>();

        for(Patch patch : functionPatches) {
            if(patch.matches(READRETURN, owner, name)) {
                occurrencesCounter.seenPatch(patch);

                if(occurrencesCounter.matchesOccurrence(patch)) {
                    CompileResult compileResult = patch.compile(recompiledClassClassLoader, currentClassBytes);

                    if(!compileResult.hasCompilationErrors()) {
                        savePendingReturnPatch(patch, desc, compileResult);
                        appliedPatches.add(patch);
                    }
                }
            }
        }
        patchController.markPatchesOnSameLocation(appliedPatches);
    }

    /**
     * Queued like read returns; the injected code runs once the store has completed.
     */
    private void patchWriteReturn(
            String owner,
            String name,
            String desc) {

        ArrayList<Patch> appliedPatches = new ArrayList<>();

        for(Patch patch : functionPatches) {
            if(patch.matches(WRITERETURN, owner, name)) {
                occurrencesCounter.seenPatch(patch);

                if(occurrencesCounter.matchesOccurrence(patch)) {
                    CompileResult compileResult = patch.compile(recompiledClassClassLoader, currentClassBytes);

                    if(!compileResult.hasCompilationErrors()) {
                        savePendingReturnPatch(patch, desc, compileResult);
                        appliedPatches.add(patch);
                    }
                }
            }
        }
        patchController.markPatchesOnSameLocation(appliedPatches);
    }

    /**
     * The call's return value is on the stack only after the call, so the patch waits for the next
     * instruction.
     */
    private void patchCallReturn(
            String owner,
            String name,
            String desc) {

        ArrayList<Patch> appliedPatches = new ArrayList<>();

        for(Patch patch : functionPatches) {
            if(patch.matches(CALLRETURN, owner, name, desc)) {
                occurrencesCounter.seenPatch(patch);

                if(occurrencesCounter.matchesOccurrence(patch)) {
                    CompileResult compileResult = patch.compile(recompiledClassClassLoader, currentClassBytes);

                    if(!compileResult.hasCompilationErrors()) {
                        savePendingReturnPatch(patch, desc, compileResult);
                        appliedPatches.add(patch);
                    }
                }
            }
        }
        patchController.markPatchesOnSameLocation(appliedPatches);
    }

    /**
     * Emits queued return patches at the start of the next patchable instruction, where the
     * previous instruction's result is on the stack, and marks them applied only then.
     */
    private void injectPendingReturnPatch() {
        if(pendingReturnPatches == null)
            return;

        for(PendingReturnPatch pendingReturnPatch : pendingReturnPatches) {

            switch (pendingReturnPatch.patch.getType()) {
                case CALLRETURN: {
                    injectCallReturnCode(
                            pendingReturnPatch.patch,
                            pendingReturnPatch.descriptor,
                            pendingReturnPatch.result);
                    break;
                }
                case READRETURN: {
                    injectReadReturnCode(
                            pendingReturnPatch.patch,
                            pendingReturnPatch.descriptor,
                            pendingReturnPatch.result);
                    break;
                }
                case WRITERETURN: {
                    injectWriteReturnCode(pendingReturnPatch.patch, pendingReturnPatch.result);
                    break;
                }
                default: {
                    throw RecompilerError.invalidState(String.valueOf(pendingReturnPatch.patch.getType()));
                }
            }
            patchController.markApplied(pendingReturnPatch.patch);
        }
        // Clearing the queue keeps these patches from being injected again at the following
        // instruction.
        pendingReturnPatches = null;
    }

    /**
     * Only the first matching READ patch whose occurrence matches and which compiles is injected;
     * its code consumes the GETFIELD receiver and pushes a value of the field type, doing the read
     * itself.
     */
    private boolean patchRead(
            int opcode,
            String owner,
            String name,
            String desc) {

        boolean applied = false;

        for(Patch patch : functionPatches) {
            if(patch.matches(READ, owner, name)) {
                occurrencesCounter.seenPatch(patch);

                // Once one patch is applied, later matches are still counted and passed to
                // markSuppressedPatch.
                if(!applied && occurrencesCounter.matchesOccurrence(patch)) {
                    CompileResult compileResult = patch.compile(recompiledClassClassLoader, currentClassBytes);

                    if(!compileResult.hasCompilationErrors()) {
                        injectReadCode(patch, opcode, owner, desc, compileResult);
                        applied = true;

                        patchController.markApplied(patch);
                    }
                }
                patchController.markSuppressedPatch(patch, applied);
            }
        }
        return applied;
    }

    /**
     * Same rule as patchRead: at most one WRITE patch is injected, and its code consumes the value
     * and, for PUTFIELD, the receiver, leaving nothing, so it takes the store's place.
     */
    private boolean patchWrite(
            int opcode,
            String owner,
            String name,
            String desc) {

        boolean applied = false;

        for(Patch patch : functionPatches) {
            if(patch.matches(WRITE, owner, name)) {
                occurrencesCounter.seenPatch(patch);

                if(!applied && occurrencesCounter.matchesOccurrence(patch)) {
                    CompileResult compileResult = patch.compile(recompiledClassClassLoader, currentClassBytes);

                    if(!compileResult.hasCompilationErrors()) {
                        injectWriteCode(patch, opcode, owner, desc, compileResult);
                        applied = true;

                        patchController.markApplied(patch);
                    }
                }
                patchController.markSuppressedPatch(patch, applied);
            }
        }
        return applied;
    }

    /**
     * @return true if the base call patch has been applied
     */
    private boolean patchCall(
            int opcode,
            String owner,
            String name,
            String desc) {

        // Constructor calls are never replaced by CALL patches.
        if(name.equals("<init>"))
            return false;

        boolean applied = false;

        for(Patch patch : functionPatches) {
            if(patch.matches(CALL, owner, name, desc)) {
                occurrencesCounter.seenPatch(patch);

                if(!applied && occurrencesCounter.matchesOccurrence(patch)) {
                    CompileResult compileResult = patch.compile(recompiledClassClassLoader, currentClassBytes);

                    if(!compileResult.hasCompilationErrors()) {
                        injectCallCode(patch, opcode, owner, name, desc, compileResult);
                        applied = true;

                        patchController.markApplied(patch);
                    }
                }
                patchController.markSuppressedPatch(patch, applied);
            }
        }
        return applied;
    }

    /**
     * Opens the method-wide error handler if an ERROR patch compiles; one try block serves all of
     * them, so the search stops at the first.
     */
    private void patchErrorPrologue() {

        for(Patch patch : functionPatches) {
            if(patch.getType() == ERROR) {
                CompileResult compileResult = patch.compile(recompiledClassClassLoader, currentClassBytes);

                if(!compileResult.hasCompilationErrors()) {
                    initPendingErrorPatch();
                    patchController.markApplied(patch);
                    break;
                }
            }
        }
    }

    private void initPendingErrorPatch() {

        if(pendingErrorPatch != null)
            BuiltInSelfTest.RECOMPILER.failIfEnabled("invalid state");

        pendingErrorPatch = new PendingErrorPatch();

        // Outside constructors the try block starts at once, before any entry patch code is
        // emitted.
        if(isCurrentMethodStatic || !methodName.equals("<init>")) {
            injectErrorPrologueCode();
            return;
        }
        // for constructors the try block is started later, at the first
        // instruction where local 0 has a known type (see checkPendingErrorPatch)
    }

    /**
     * Closes the try block at the end of the code, registers a Throwable handler over it and emits
     * the handler, where each compiling ERROR patch runs in turn before the exception is rethrown.
     */
    private void patchErrorEpilogue() {

        if(pendingErrorPatch != null) {
            getInjector().visitLabel(pendingErrorPatch.endTryBlock);
            getInjector().visitTryCatchBlock(
                    pendingErrorPatch.startTryBlock,
                    pendingErrorPatch.endTryBlock,
                    pendingErrorPatch.startCatchBlock,
                    "java/lang/Throwable");

            MethodInjector.Frame startFrame = pendingErrorPatch.startFrame;
            // The handler's stack map is the try-start frame with its stack set to a single
            // Throwable.
            getInjector().initializeStackMapStackWithType(startFrame, "java/lang/Throwable");

            getInjector().visitSavedFrame(startFrame, pendingErrorPatch.startCatchBlock);

            // Every ERROR patch that compiles gets handler code here, not only the one found by
            // patchErrorPrologue; each leaves the Throwable on the stack for the next.
            for(Patch patch : functionPatches) {
                if(patch.getType() == ERROR) {
                    CompileResult compileResult = patch.compile(recompiledClassClassLoader, currentClassBytes);

                    if(!compileResult.hasCompilationErrors()) {
                        injectErrorEpilogueCode(patch, compileResult);
                        patchController.markApplied(patch);
                    }
                }
            }
            // Unless a patch returned early, the caught exception is rethrown after the patches
            // ran.
            getInjector().visitInsn(ATHROW);
            pendingErrorPatch = null;
        }
    }

    /**
     * Captures the current stack-map frame and places the try-start label with it, so the handler
     * can later reuse that frame.
     */
    private void injectErrorPrologueCode() {
        pendingErrorPatch.saveStartFrame(getInjector().saveFrame(null));

        getInjector().visitSavedFrame(pendingErrorPatch.startFrame, pendingErrorPatch.startTryBlock);
    }

    /**
     * With the Throwable on the stack, runs one ERROR patch; if the patch names a location class,
     * it runs only when isError(throwable, className) yields true.
     */
    private void injectErrorEpilogueCode(Patch patch, CompileResult compileResult) {
        getInjector().allocTempStack(5);

        Label endCheckLabel = null;

        String location = patch.getClassNameOfLocation();

        if(location != null && location.length() > 0) {
            getInjector().visitInsn(DUP);

            // The location is turned from slash-separated internal form into dotted form, so a/b/C
            // becomes a.b.C.
            getInjector().visitLdcInsn(location.replace('/', '.'));
            getInjector().visitMethodInsn(INVOKESTATIC, PatchRuleConsumer.trampolineClass, "isError", "(Ljava/lang/Throwable;Ljava/lang/String;)Z");

            endCheckLabel = new Label();

            getInjector().visitJumpInsn(IFEQ, endCheckLabel);
        }

        // The frame uses the locals layout at instruction 0, the start of the method, with one
        // operand slot for the Throwable.
        injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(0), 1);

        Type exceptionType = Type.getObjectType("java/lang/Throwable");
        injectSaveOperandToFrame(0, exceptionType);
        injectSaveVariablesToFrame(0);

        injectPatchInvoke(compileResult);

        // Locals are not restored here; only the Throwable is pushed back, for the next patch or
        // the rethrow.
        injectRestoreOperandFromFrame(0, exceptionType);

        injectFrameDealloc();

        if(endCheckLabel != null) {
            // The skip target reuses the handler's start frame, since the stack again holds just
            // the Throwable.
            getInjector().visitSavedFrame(pendingErrorPatch.startFrame, endCheckLabel);
        }
    }

    private void injectReadCode(
            Patch patch,
            int opcode,
            String owner,
            String desc,
            CompileResult compileResult) {

        Type fieldType = Type.getType(desc);
        int fieldSize = fieldType.getSize();

        int currentInstruction = getCurrentInstruction();
        injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(currentInstruction), fieldSize);

        // GETFIELD's receiver is the only operand; GETSTATIC has none.
        if(opcode == GETFIELD) {
            injectSaveOperandToFrame(0, Type.getObjectType(owner));
        }

        injectSaveVariablesToFrame(currentInstruction);
        injectPatchInvoke(compileResult);
        injectRestoreVariablesFromFrame(currentInstruction);
        // The patch-provided field value is pushed as operand 0 in place of the receiver; a long
        // field reserves 2 operand slots although the receiver needs 1.
        injectRestoreOperandFromFrame(0, fieldType);
        injectFrameDealloc();
    }

    /**
     * Saves and restores the receiver around the patch, leaving the original read to run
     * afterwards.
     */
    private void injectReadSiteCode(
            Patch patch,
            int opcode,
            String owner,
            CompileResult compileResult) {

        // Only GETFIELD has an operand, the receiver, so GETSTATIC allocates no operand slots.
        int fieldSize = 0;
        if(opcode == GETFIELD)
            fieldSize = 1;

        int currentInstruction = getCurrentInstruction();
        injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(currentInstruction), fieldSize);

        if(opcode == GETFIELD) {
            injectSaveOperandToFrame(0, Type.getObjectType(owner));
        }

        injectSaveVariablesToFrame(currentInstruction);
        injectPatchInvoke(compileResult);
        injectRestoreVariablesFromFrame(currentInstruction);

        if(opcode == GETFIELD) {
            injectRestoreOperandFromFrame(0, Type.getObjectType(owner));
        }
        injectFrameDealloc();
    }

    /**
     * Passes the value just read through the frame so the patch can inspect or replace it before
     * it is used.
     */
    private void injectReadReturnCode(
            Patch patch,
            String desc,
            CompileResult compileResult) {

        Type returnType = Type.getType(desc);

        int currentInstruction = getCurrentInstruction();
        injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(currentInstruction), returnType.getSize());

        injectSaveOperandToFrame(0, returnType);
        injectSaveVariablesToFrame(currentInstruction);

        injectPatchInvoke(compileResult);

        injectRestoreVariablesFromFrame(currentInstruction);
        injectRestoreOperandFromFrame(0, returnType);
        injectFrameDealloc();
    }

    /**
     * Moves the stored value and, for PUTFIELD, the receiver into the frame and restores nothing,
     * so the write itself is left to the patch.
     */
    private void injectWriteCode(
            Patch patch,
            int opcode,
            String owner,
            String desc,
            CompileResult compileResult) {

        Type fieldType = Type.getType(desc);
        int fieldSize = fieldType.getSize();

        // PUTFIELD adds a slot for the receiver: a long field gives 3 operand slots, receiver at 0
        // and value at 1.
        if(opcode == PUTFIELD)
            fieldSize++;

        int currentInstruction = getCurrentInstruction();
        injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(currentInstruction), fieldSize);

        if(opcode == PUTFIELD) {
            // The value is on top, so it is saved before the receiver beneath it.
            injectSaveOperandToFrame(1, fieldType);
            injectSaveOperandToFrame(0, Type.getObjectType(owner));

        } else {
            injectSaveOperandToFrame(0, fieldType);
        }

        injectSaveVariablesToFrame(currentInstruction);
        injectPatchInvoke(compileResult);
        injectRestoreVariablesFromFrame(currentInstruction);
        injectFrameDealloc();
    }

    private void injectWriteSiteCode(
            Patch patch,
            int opcode,
            String owner,
            String desc,
            CompileResult compileResult) {

        Type fieldType = Type.getType(desc);
        int fieldSize = fieldType.getSize();

        if(opcode == PUTFIELD)
            fieldSize++;

        int currentInstruction = getCurrentInstruction();
        injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(currentInstruction), fieldSize);

        if(opcode == PUTFIELD) {
            injectSaveOperandToFrame(1, fieldType);
            injectSaveOperandToFrame(0, Type.getObjectType(owner));

        } else {
            injectSaveOperandToFrame(0, fieldType);
        }

        injectSaveVariablesToFrame(currentInstruction);
        injectPatchInvoke(compileResult);
        injectRestoreVariablesFromFrame(currentInstruction);

        // Restored bottom first, receiver then value, to rebuild the original operand order.
        if(opcode == PUTFIELD) {
            injectRestoreOperandFromFrame(0, Type.getObjectType(owner));
            injectRestoreOperandFromFrame(1, fieldType);

        } else {
            injectRestoreOperandFromFrame(0, fieldType);
        }

        injectFrameDealloc();
    }

    /**
     * A field store leaves nothing on the stack, so only locals pass through the frame.
     */
    private void injectWriteReturnCode(
            Patch patch,
            CompileResult compileResult) {

        int currentInstruction = getCurrentInstruction();
        injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(currentInstruction), 0);

        injectSaveVariablesToFrame(currentInstruction);
        injectPatchInvoke(compileResult);
        injectRestoreVariablesFromFrame(currentInstruction);
        injectFrameDealloc();
    }

    /**
     * Saves the call's arguments from the top down and, for instance calls other than
     * constructors, the receiver, then runs the patch and restores locals; the operands stay in
     * the frame for the caller to restore or replace.
     */
    private void injectPreCallCode(
            Patch patch,
            int operandSlots,
            int opcode,
            String owner,
            String name,
            String desc,
            CompileResult compileResult) {

        int currentInstruction = getCurrentInstruction();
        injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(currentInstruction), operandSlots);

        Type[] argTypes = Type.getArgumentTypes(desc);

        // stackOffset starts at the total argument slots, which is the last argument's top slot
        // when the receiver holds position 0; static calls subtract one because they have no
        // receiver.
        int stackOffset = 0;

        for(Type argType : argTypes) {
            stackOffset += argType.getSize();
        }

        if(opcode == INVOKESTATIC)
            stackOffset--;

        for(int i = argTypes.length -1; i >= 0; i--) {
            Type argType = argTypes[i];

            // For an instance call with (JI), the offset starts at 3: the int is saved at 3, the
            // long at 1 and the receiver keeps 0; for a static call the int lands at 2 and the
            // long at 0.
            if(argType.getSize() > 1)
                stackOffset--;

            injectSaveOperandToFrame(stackOffset, argType);

            stackOffset--;
        }

        // A constructor's receiver is not saved and stays on the stack below the frame.
        if(opcode != INVOKESTATIC && !name.equals("<init>"))
            injectSaveOperandToFrame(0, Type.getObjectType(owner));

        injectSaveVariablesToFrame(currentInstruction);
        injectPatchInvoke(compileResult);
        injectRestoreVariablesFromFrame(currentInstruction);
    }

    /**
     * Replaces the call: the operands are consumed into the frame and, after the patch, only the
     * return value, if any, is pushed back.
     */
    private void injectCallCode(
            Patch patch,
            int opcode,
            String owner,
            String name,
            String desc,
            CompileResult compileResult) {

        // getArgumentsAndReturnSizes packs the argument slots, one for the receiver included,
        // above two bits of return size; an instance (JI)J gives 4 << 2 | 2 = 18.
        int args = Type.getArgumentsAndReturnSizes(desc);
        int slots = args >> 2;

        if(opcode == INVOKESTATIC) {
            slots--;
        }

        // The operand area must hold both the arguments and the result: a static ()J has 0
        // argument slots but needs 2 for the result, so 2 are allocated.
        injectPreCallCode(patch, Math.max(slots, args & 3), opcode, owner, name, desc, compileResult);

        Type returnType = Type.getReturnType(desc);

        if(returnType != Type.VOID_TYPE) {
            injectRestoreOperandFromFrame(0, returnType);
        }

        injectFrameDealloc();
    }

    private void injectCallSiteCode(
            Patch patch,
            int opcode,
            String owner,
            String name,
            String desc,
            CompileResult compileResult) {

        int args = Type.getArgumentsAndReturnSizes(desc);
        int slots = args >> 2;

        if(opcode == INVOKESTATIC) {
            slots--;
        }

        injectPreCallCode(patch, slots, opcode, owner, name, desc, compileResult);

        int stackOffset = 0;

        // Position 0 is kept for the receiver of instance calls, constructors included although
        // their receiver was not saved, so argument positions match the save step.
        if(opcode != INVOKESTATIC) {

            if(!name.equals("<init>"))
                injectRestoreOperandFromFrame(stackOffset, Type.getObjectType(owner));

            stackOffset++;
        }

        Type[] argTypes = Type.getArgumentTypes(desc);

        for(int i = 0; i < argTypes.length; i++) {
            Type argType = argTypes[i];
            injectRestoreOperandFromFrame(stackOffset, argType);
            stackOffset++;

            if(argType.getSize() > 1)
                stackOffset++;
        }
        injectFrameDealloc();
    }

    /**
     * Like injectReadReturnCode, but the value is the called method's result, which void calls do
     * not have.
     */
    private void injectCallReturnCode(
            Patch patch,
            String desc,
            CompileResult compileResult) {

        int currentInstruction = getCurrentInstruction();

        Type returnType = Type.getReturnType(desc);

        // Void calls push nothing, so no operand slot is needed.
        injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(currentInstruction),
                returnType != Type.VOID_TYPE ? returnType.getSize() : 0);

        if(returnType != Type.VOID_TYPE) {
            injectSaveOperandToFrame(0, returnType);
        }

        injectSaveVariablesToFrame(currentInstruction);
        injectPatchInvoke(compileResult);
        injectRestoreVariablesFromFrame(currentInstruction);
        // For a void call, restoring VOID emits nothing.
        injectRestoreOperandFromFrame(0, returnType);
        injectFrameDealloc();
    }

    /**
     * Runs before a return opcode; the return value, when present, goes through the frame so the
     * patch can see or replace it.
     */
    private void injectExitCode(
            Patch patch,
            int instruction,
            CompileResult compileResult) {

        Type returnType = Type.getReturnType(methodDesc);

        // A void return type has size 0, so the frame then has no operand slots.
        injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(instruction), returnType.getSize());

        if(returnType != Type.VOID_TYPE) {
            injectSaveOperandToFrame(0, returnType);
        }

        injectSaveVariablesToFrame(instruction);

        injectPatchInvoke(compileResult);

        injectRestoreVariablesFromFrame(instruction);
        injectRestoreOperandFromFrame(0, returnType);
        injectFrameDealloc();
    }

    /**
     * General instruction patch: the whole operand stack and all locals at this instruction pass
     * through the frame.
     */
    private void injectInstructionCode(
            Patch patch,
            int index,
            CompileResult compileResult) {

        injectFrameAlloc(patch, getDataFlowTable().getLocalsCount(index), getDataFlowTable().getStackCount(index));
        injectSaveOperandsToFrame(index);
        injectSaveVariablesToFrame(index);

        injectPatchInvoke(compileResult);

        injectRestoreVariablesFromFrame(index);
        injectRestoreOperandsFromFrame(index);
        injectFrameDealloc();
    }

    /**
     * For constructors, opens the deferred try block at the first instruction where local 0 has a
     * type other than VOID; it runs once, because startFrame is set afterwards.
     */
    private void checkPendingErrorPatch() {
        if(pendingErrorPatch != null && pendingErrorPatch.startFrame == null) {

            if(getDataFlowTable().getCommonLocalsType(getCurrentInstruction(), 0) != Type.VOID_TYPE) {
                injectErrorPrologueCode();
            }
        }
    }

    /**
     * Injection requires patches for the method and data-flow information for the current
     * instruction.
     */
    private boolean isInstructionPatchable() {
        return !functionPatches.isEmpty() && getDataFlowTable().hasInstructionInfo(getCurrentInstruction());
    }

    /**
     * Called at the start of the method body; the error prologue goes first so the try block also
     * covers the entry patch code.
     */
    @Override
    public boolean consumeCode() {
        if(isInstructionPatchable()) {
            patchErrorPrologue();
            patchEntry();
        }

        return false;
    }

    /**
     * Marks the end of the body, where the try block is closed and the handler appended.
     */
    @Override
    public boolean consumeMaxs(int maxStack, int maxLocals) {
        if(isInstructionPatchable()) {
            patchErrorEpilogue();
        }
        return false;
    }

    @Override
    public boolean consumeInsn(int opcode) {
        checkPendingErrorPatch();

        if(!isInstructionPatchable())
            return false;

        patchInstruction();

        // For IRETURN through RETURN, exit patches run after the instruction patches, right before
        // the return; ATHROW is outside this range, so thrown exits get no exit patch.
        if(opcode >= IRETURN && opcode <= RETURN) {
            patchExit();
        }
        return false;
    }

    @Override
    public boolean consumeIntInsn(int opcode, int operand) {
        checkPendingErrorPatch();

        if(isInstructionPatchable())
            patchInstruction();

        return false;
    }

    @Override
    public boolean consumeVarInsn(int opcode, int var) {
        checkPendingErrorPatch();

        if(isInstructionPatchable())
            patchInstruction();

        return false;
    }

    @Override
    public boolean consumeTypeInsn(int opcode, String type) {
        checkPendingErrorPatch();

        if(isInstructionPatchable())
            patchInstruction();

        return false;
    }

    /**
     * Order per access: instruction patches, then site patches, at most one read or write patch,
     * and return patches queued for the next instruction.
     */
    @Override
    public boolean consumeFieldInsn(int opcode, String owner, String name, String desc) {
        checkPendingErrorPatch();

        if(!isInstructionPatchable())
            return false;

        patchInstruction();

        boolean applied = false;

        if(opcode == GETFIELD || opcode == GETSTATIC) {
            patchReadSite(opcode, owner, name);
            applied = patchRead(opcode, owner, name, desc);
            patchReadReturn(owner, name, desc);

        } else if(opcode == PUTFIELD || opcode == PUTSTATIC) {
            patchWriteSite(opcode, owner, name, desc);
            applied = patchWrite(opcode, owner, name, desc);
            patchWriteReturn(owner, name, desc);
        }
        // true means a READ or WRITE patch was injected in the access's place.
        return applied;
    }

    @Override
    public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        checkPendingErrorPatch();

        if(!isInstructionPatchable())
            return false;

        patchInstruction();

        // Same order as field accesses; the return value reports whether a CALL patch replaced the
        // call.
        patchCallSite(opcode, owner, name, desc);
        boolean applied = patchCall(opcode, owner, name, desc);
        patchCallReturn(owner, name, desc);
        return applied;
    }

    @Override
    public boolean consumeInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
        checkPendingErrorPatch();

        if(isInstructionPatchable())
            patchInstruction();

        return false;
    }

    @Override
    public boolean consumeJumpInsn(int opcode, Label label) {
        checkPendingErrorPatch();

        if(isInstructionPatchable())
            patchInstruction();

        return false;
    }

    @Override
    public boolean consumeLdcInsn(Object cst) {
        checkPendingErrorPatch();

        if(isInstructionPatchable())
            patchInstruction();

        return false;
    }

    @Override
    public boolean consumeIincInsn(int var, int increment) {
        checkPendingErrorPatch();

        if(isInstructionPatchable())
            patchInstruction();

        return false;
    }

    @Override
    public boolean consumeTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        checkPendingErrorPatch();

        if(isInstructionPatchable())
            patchInstruction();

        return false;
    }

    @Override
    public boolean consumeLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        checkPendingErrorPatch();

        if(isInstructionPatchable())
            patchInstruction();

        return false;
    }

    @Override
    public boolean consumeMultiANewArrayInsn(String desc, int dims) {
        checkPendingErrorPatch();

        if(isInstructionPatchable())
            patchInstruction();

        return false;
    }

    /**
     * Only records the line; the next patchable instruction offers it to LINE patches.
     */
    @Override
    public boolean consumeLineNumber(int lineNumber, Label start) {
        this.lineNumber = lineNumber;
        return false;
    }

    /**
     * Calls logNonLinkedPatches on the controller, and in debug mode also logs this class's active
     * and suppressed patch lists.
     */
    @Override
    public void visitClassEnd() {
        patchController.logNonLinkedPatches();

        if(this.isDebug) {
            VMLog.debug(LOG_CATEGORY, "Patch stats for target class: " + getClassName());

            VMLog.debug(LOG_CATEGORY, "Active patches:\n" + patchController.getActivePatches());
            VMLog.debug(LOG_CATEGORY, "Suppressed patches:\n" + patchController.getSuppressedPatches());
        }
    }
}
