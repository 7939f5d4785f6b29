/*
 * Computes, for every bytecode offset of one method, the abstract frames (types of locals and
 * stack slots) that can reach it, by walking the raw Code attribute bytes through a class reader.
 * readMethod seeds a frame from the access flags and descriptor and walks from offset 0 with
 * readFromInstruction. It then walks each exception handler once per frame recorded inside the
 * handler's protected range. The walk follows fall-through in a loop and recurses into branch,
 * switch and subroutine targets. Each visited offset keeps an InstructionInfo that merges incoming
 * frames and stops a path once that path brings nothing new. The public getters answer per-offset
 * questions, such as the locals count or the single type a register holds on every path, and they
 * need readMethod to have run first.
 */
package valvirel.core.recompiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.asm.AdditionalOpcodes;
import valvirel.core.utils.ObjectsUtils;

/**
 * Implements AdditionalOpcodes so that frame markers such as INTEGER, NULL, TOP and RETURN_ADDRESS
 * can be used unqualified.
 */
public final class DataFlowTable implements AdditionalOpcodes {

    /**
     * Outcome of comparing one slot of a recorded frame with the same slot of an incoming frame.
     * KEEP leaves the recorded value as it is, REPLACE overwrites it with the incoming value, and
     * DIFFERENT marks a conflict that makes the two frames distinct.
     */
    enum MergeInfo {
        KEEP, REPLACE, DIFFERENT
    }

    private RecompilerMethodVisitor methodVisitor;
    /**
     * Source of the raw class bytes. Every offset in this class becomes an absolute byte position
     * by adding startOpcodeIndex.
     */
    private ClassReaderVerifier reader;
    private MethodInjector injector;
    private String methodName;
    private String methodDesc;
    /**
     * Class name of the receiver, or null for a static method. It replaces UNINITIALIZED_THIS once
     * the constructor's own <init> call is seen.
     */
    private String thisRef;

    /**
     * One entry per byte of code, indexed by offset from the first opcode. Only offsets where an
     * instruction starts and that some walk reached are non-null, so operand bytes and unreached
     * code stay null.
     */
    private InstructionInfo[] instructionInfo;
    /**
     * Frame mutated by the walk. readFromInstruction copies it and restores it around each path,
     * so a branch never leaks its changes into the caller.
     */
    private FrameInfo currentFrame;

    private int startOpcodeIndex;
    /**
     * Code length in bytes. Any offset at or past it ends a walk.
     */
    private int endOpcodeOffset;

    /**
     * Scratch array sized to the longest pool string and reused for every UTF8 and class read.
     */
    private char[] buffer;

    /**
     * Reassigns all per-method state before walking, so it must run before any getter. Worked
     * case: for an instance method with descriptor (IJ)V, local 0 receives the class name and the
     * arguments are stored from local 1.
     */
    void readMethod(RecompilerMethodVisitor methodVisitor, MethodInjector injector, int access, String name, String desc) {
        this.methodVisitor = methodVisitor;
        this.reader = methodVisitor.getClassReader();
        this.injector = injector;
        this.methodName = name;
        this.methodDesc = desc;
        // Static methods have no receiver, so thisRef stays null and argument storage starts at
        // local 0.
        this.thisRef = (access & Opcodes.ACC_STATIC) == 0 ? new String(this.reader.getClassName()) : null;

        // Absolute position of code offset 0 of the current method.
        this.startOpcodeIndex = this.reader.getInstructionIndex(this.methodVisitor.getCurrentMethod(), 0);
        // In a Code attribute the u4 code_length sits immediately before the first code byte,
        // hence the read at startOpcodeIndex - 4.
        this.endOpcodeOffset = this.reader.readInt(this.startOpcodeIndex - 4);
        this.instructionInfo = new InstructionInfo[this.endOpcodeOffset];
        this.currentFrame = new FrameInfo(this.reader.getPeakMaxStack(), this.reader.getPeakMaxLocals());
        this.buffer = new char[this.reader.getMaxStringLength()];

        int argReg = 0;
        if ((access & Opcodes.ACC_STATIC) == 0) {
            argReg = 1;
            // In a constructor the receiver stays uninitialized until its super or this <init>
            // call, where readMethod(int, int) swaps this marker for thisRef.
            this.currentFrame.store(0, name.equals("<init>") ? Opcodes.UNINITIALIZED_THIS : this.thisRef);
        }
        // Parses the descriptor from index 1, just past '(', and writes its argument types into
        // the locals starting at argReg.
        this.currentFrame.storeDescriptor(argReg, desc, 1);

        // The main walk runs first because the handler pass below needs the frames it records
        // inside each protected range.
        readFromInstruction(0);

        // The exception table follows the code bytes directly: a u2 count, then 8-byte entries of
        // start_pc, end_pc, handler_pc and catch_type.
        int index = this.startOpcodeIndex + this.endOpcodeOffset;
        int exceptionTableLength = this.reader.readUnsignedShort(index);
        index += 2;

        for (int i = 0; i < exceptionTableLength; ++i) {
            int startPC = this.reader.readUnsignedShort(index);
            int endPC = this.reader.readUnsignedShort(index + 2);
            index += 4;
            int handlerPC = this.reader.readUnsignedShort(index);
            index += 2;
            int caughtTypeIndex = this.reader.readUnsignedShort(index);
            String caughtType;
            // A catch_type of 0 marks a catch-all handler, which is modelled as catching
            // Throwable.
            if (caughtTypeIndex != 0) {
                // index still points at the catch_type field here, and readClass resolves it
                // through the constant pool.
                caughtType = this.reader.readClass(index, this.buffer);
            } else {
                caughtType = "java/lang/Throwable";
            }
            // end_pc is exclusive. The second bound keeps an end_pc beyond the code length from
            // indexing past instructionInfo.
            for (int pc = startPC; pc < endPC && pc < this.endOpcodeOffset; ++pc) {
                InstructionInfo info = this.instructionInfo[pc];
                // Operand bytes and offsets never reached have no entry, so they add no handler
                // frame.
                if (info == null) {
                    continue;
                }
                // Any recorded frame may be live when an exception is thrown at this instruction,
                // so the handler is walked once per frame. Frames are filled from the front, so
                // the first null ends the used part.
                for (FrameInfo frame : info.frames) {
                    if (frame == null) {
                        break;
                    }
                    this.currentFrame = frame.copy();
                    // On entry to a handler the operand stack holds only the thrown exception. The
                    // locals are kept and the stack is reset to that single reference.
                    this.currentFrame.stackCount = 0;
                    this.currentFrame.push(caughtType);
                    readFromInstruction(handlerPC);
                }
            }
            // Skips the catch_type u2 to reach the next entry.
            index += 2;
        }
    }

    public String getMethodName() {
        return this.methodName;
    }

    public String getMethodDesc() {
        return this.methodDesc;
    }

    /**
     * Null for static methods.
     */
    public String getThisRef() {
        return this.thisRef;
    }

    /**
     * Debug dump to standard output of every reached offset.
     */
    void printAllInstructionInfo() {
        for (int index = 0; index < this.instructionInfo.length; index++) {
            if (this.instructionInfo[index] != null) {
                String instructionInfoDescription = getInstructionInfoDescription(index);
                System.out.println(instructionInfoDescription);
            }
        }
    }

    private String getInstructionInfoDescription(int index) {
        StringBuilder builder = new StringBuilder();
        builder.append(index).append("@").append(this.reader.getClassName());
        builder.append(".").append(this.methodName).append(this.methodDesc);
        InstructionInfo info = this.instructionInfo[index];
        if (info != null) {
            FrameInfo[] frames = info.frames;
            for (int f = 0; f < frames.length; f++) {
                FrameInfo frame = frames[f];
                builder.append("\n  ");
                builder.append(f + 1).append("/").append(frames.length);
                builder.append(frame != null ? frame : "{null}");
            }
        } else {
            // Reached through toString(int) for an offset with no entry.
            builder.append("\n  0/0{invalid instruction}");
        }
        return builder.toString();
    }

    /**
     * Same text as the debug dump, for one offset. The offset must be below the code length.
     */
    String toString(int index) {
        return getInstructionInfoDescription(index);
    }

    /**
     * True only for offsets where an instruction starts and that a walk reached. Test this before
     * calling the getters below, which otherwise report an invalid state.
     */
    public boolean hasInstructionInfo(int index) {
        return this.instructionInfo[index] != null;
    }

    /**
     * Returns the smallest locals count seen among the frames merged at the offset, possibly
     * capped further by the injector.
     */
    public int getLocalsCount(int index) {
        InstructionInfo info = this.instructionInfo[index];
        if (info != null) {
            return info.getLocalsCount();
        }
        // Reports through the self-test hook. If that does not stop execution, 0 is the fallback.
        BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid state");
        return 0;
    }

    public int getStackCount(int index) {
        InstructionInfo info = this.instructionInfo[index];
        if (info != null) {
            return info.getStackCount();
        }
        BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid state");
        return 0;
    }

    /**
     * Returns the type that every path agrees on for the register. VOID_TYPE means no usable
     * common type, and null means different reference types meet here.
     */
    public Type getCommonLocalsType(int index, int reg) {
        InstructionInfo info = this.instructionInfo[index];
        if (info != null) {
            return info.getCommonLocalsType(reg);
        }
        BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid state");
        // Fallback for an offset without an entry, after the self-test report.
        return Type.VOID_TYPE;
    }

    /**
     * Same fold as getCommonLocalsType, applied to stack slot pos.
     */
    public Type getCommonStackType(int index, int pos) {
        InstructionInfo info = this.instructionInfo[index];
        if (info != null) {
            return info.getCommonStackType(pos);
        }
        BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid state");
        return Type.VOID_TYPE;
    }

    /**
     * Returns the distinct types the register holds across the frames, or null when one of them
     * has no usable type.
     */
    public Type[] getCompetingLocalsTypes(int index, int reg) {
        InstructionInfo info = this.instructionInfo[index];
        if (info != null) {
            return info.getCompetingLocalsTypes(reg);
        }
        BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid state");
        return null;
    }

    /**
     * Walks one path from offset. Each step records the incoming frame and then applies the
     * instruction. The loop ends when the offset was already seen with a frame that merges without
     * change, when an instruction returns 0, or when the offset reaches the code length. The value
     * added to offset is the instruction length for ordinary code, but for GOTO, GOTO_W and a
     * switch's default case it is the signed branch delta. Example: a GOTO at 10 with delta -6
     * returns -6, so the walk resumes at 4.
     */
    private void readFromInstruction(int offset) {
        // The caller's frame is restored after this path, so a conditional branch can recurse here
        // and then continue its fall-through with its own frame.
        FrameInfo saved = this.currentFrame.copy();
        while (offset < this.endOpcodeOffset) {
            if (mergeCurrentInstruction(offset)) {
                break;
            }
            int length = readInstruction(offset);
            // A GOTO whose delta is 0 jumps to itself and also lands here. Its frame is already
            // recorded, so stopping loses nothing.
            if (length == 0) {
                break;
            }
            offset += length;
        }
        this.currentFrame = saved;
    }

    /**
     * Records the frame as it is before the instruction at offset runs, storing a copy so that
     * later mutation of currentFrame cannot alter it. Returns true only when an existing frame
     * absorbs this one unchanged, which is what makes loops terminate.
     */
    private boolean mergeCurrentInstruction(int offset) {
        FrameInfo copy = this.currentFrame.copy();
        InstructionInfo existing = this.instructionInfo[offset];
        if (existing == null) {
            this.instructionInfo[offset] = new InstructionInfo(offset, copy);
            return false;
        }
        return existing.mergeFrame(copy);
    }

    /**
     * Applies one instruction's effect to currentFrame and returns how far to advance: the byte
     * length, a branch delta, or 0 when the path ends. Long and double values take two slots, so
     * binary operations pop only the net change. IADD pops 1 of its two int slots and LADD pops 2
     * of its four, and the remaining top entry already has the result type.
     */
    private int readInstruction(int offset) {

        // index is the absolute position of the opcode, and operand is the position of its first
        // operand byte.
        int index = this.startOpcodeIndex + offset;
        int operand = index + 1;
        int opcode = this.reader.readByte(index);

        switch (opcode) {
            case 0: // NOP
            return 1;

            /****************************** constant handling ******************************/
            case 1: // ACONST_NULL
            this.currentFrame.push(NULL);
            return 1;
            case 2: // ICONST_M1
            case 3: // ICONST_0
            case 4: // ICONST_1
            case 5: // ICONST_2
            case 6: // ICONST_3
            case 7: // ICONST_4
            case 8: // ICONST_5
            this.currentFrame.push(INTEGER);
            return 1;
            case 9: // LCONST_0
            case 10: // LCONST_1
            this.currentFrame.push(LONG);
            return 1;
            case 11: // FCONST_0
            case 12: // FCONST_1
            case 13: // FCONST_2
            this.currentFrame.push(FLOAT);
            return 1;
            case 14: // DCONST_0
            case 15: // DCONST_1
            this.currentFrame.push(DOUBLE);
            return 1;
            case 16: // BIPUSH
            // BIPUSH and SIPUSH differ only in operand width, one byte or two, hence the lengths 2
            // and 3.
            this.currentFrame.push(INTEGER);
            return 2;
            case 17: // SIPUSH
            this.currentFrame.push(INTEGER);
            return 3;
            case 18: // LDC
            // Pushes the type of the loaded constant. LDC has a one-byte pool index, while LDC_W
            // and LDC2_W use a u2 index.
            this.currentFrame.pushConstant(this.reader.readConst(this.reader.readByte(operand), this.buffer));
            return 2;
            case 19: // LDC_W
            case 20: // LDC2_W
            this.currentFrame.pushConstant(this.reader.readConst(this.reader.readUnsignedShort(operand), this.buffer));
            return 3;

            /****************************** load operations ******************************/
            case 21: // ILOAD
            case 22: // LLOAD
            case 23: // FLOAD
            case 24: // DLOAD
            case 25: // ALOAD
            // A load copies the register's recorded value, so the pushed type comes from the frame
            // and not from the opcode. That is why every load variant shares one call.
            this.currentFrame.load(this.reader.readByte(operand));
            return 2;
            case 26: // ILOAD_0
            this.currentFrame.load(0);
            return 1;
            case 27: // ILOAD_1
            this.currentFrame.load(1);
            return 1;
            case 28: // ILOAD_2
            this.currentFrame.load(2);
            return 1;
            case 29: // ILOAD_3
            this.currentFrame.load(3);
            return 1;
            case 30: // LLOAD_0
            this.currentFrame.load(0);
            return 1;
            case 31: // LLOAD_1
            this.currentFrame.load(1);
            return 1;
            case 32: // LLOAD_2
            this.currentFrame.load(2);
            return 1;
            case 33: // LLOAD_3
            this.currentFrame.load(3);
            return 1;
            case 34: // FLOAD_0
            this.currentFrame.load(0);
            return 1;
            case 35: // FLOAD_1
            this.currentFrame.load(1);
            return 1;
            case 36: // FLOAD_2
            this.currentFrame.load(2);
            return 1;
            case 37: // FLOAD_3
            this.currentFrame.load(3);
            return 1;
            case 38: // DLOAD_0
            this.currentFrame.load(0);
            return 1;
            case 39: // DLOAD_1
            this.currentFrame.load(1);
            return 1;
            case 40: // DLOAD_2
            this.currentFrame.load(2);
            return 1;
            case 41: // DLOAD_3
            this.currentFrame.load(3);
            return 1;
            case 42: // ALOAD_0
            this.currentFrame.load(0);
            return 1;
            case 43: // ALOAD_1
            this.currentFrame.load(1);
            return 1;
            case 44: // ALOAD_2
            this.currentFrame.load(2);
            return 1;
            case 45: // ALOAD_3
            this.currentFrame.load(3);
            return 1;
            // Array loads pop the index and the array reference, then push the element kind.
            case 46: // IALOAD
            this.currentFrame.pop(2);
            this.currentFrame.push(INTEGER);
            return 1;
            case 47: // LALOAD
            this.currentFrame.pop(2);
            this.currentFrame.push(LONG);
            return 1;
            case 48: // FALOAD
            this.currentFrame.pop(2);
            this.currentFrame.push(FLOAT);
            return 1;
            case 49: // DALOAD
            this.currentFrame.pop(2);
            this.currentFrame.push(DOUBLE);
            return 1;
            case 50: // AALOAD
            // The entry returned by pop(2) is used as the array reference. When it is a descriptor
            // string such as [Ljava/lang/String;, the element type is pushed by parsing from index
            // 1, past the leading '['. Any other value, such as the NULL marker, is pushed back
            // unchanged.
            Object object = this.currentFrame.pop(2);
            if (object.getClass() == String.class) {
                this.currentFrame.pushDescriptor((String) object, 1);
            } else {
                this.currentFrame.push(object);
            }
            return 1;
            case 51: // BALOAD
            case 52: // CALOAD
            case 53: // SALOAD
            this.currentFrame.pop(2);
            this.currentFrame.push(INTEGER);
            return 1;

            /****************************** store operations ******************************/
            case 54: // ISTORE
            case 55: // LSTORE
            case 56: // FSTORE
            case 57: // DSTORE
            case 58: // ASTORE
            // A store moves the top value into the register, so the register's type follows the
            // stored value whatever the opcode prefix.
            this.currentFrame.store(this.reader.readByte(operand));
            return 2;

            case 59: // ISTORE_0
            this.currentFrame.store(0);
            return 1;
            case 60: // ISTORE_1
            this.currentFrame.store(1);
            return 1;
            case 61: // ISTORE_2
            this.currentFrame.store(2);
            return 1;
            case 62: // ISTORE_3
            this.currentFrame.store(3);
            return 1;
            case 63: // LSTORE_0
            this.currentFrame.store(0);
            return 1;
            case 64: // LSTORE_1
            this.currentFrame.store(1);
            return 1;
            case 65: // LSTORE_2
            this.currentFrame.store(2);
            return 1;
            case 66: // LSTORE_3
            this.currentFrame.store(3);
            return 1;
            case 67: // FSTORE_0
            this.currentFrame.store(0);
            return 1;
            case 68: // FSTORE_1
            this.currentFrame.store(1);
            return 1;
            case 69: // FSTORE_2
            this.currentFrame.store(2);
            return 1;
            case 70: // FSTORE_3
            this.currentFrame.store(3);
            return 1;
            case 71: // DSTORE_0
            this.currentFrame.store(0);
            return 1;
            case 72: // DSTORE_1
            this.currentFrame.store(1);
            return 1;
            case 73: // DSTORE_2
            this.currentFrame.store(2);
            return 1;
            case 74: // DSTORE_3
            this.currentFrame.store(3);
            return 1;
            case 75: // ASTORE_0
            this.currentFrame.store(0);
            return 1;
            case 76: // ASTORE_1
            this.currentFrame.store(1);
            return 1;
            case 77: // ASTORE_2
            this.currentFrame.store(2);
            return 1;
            case 78: // ASTORE_3
            this.currentFrame.store(3);
            return 1;
            // Array stores consume the array, the index and the value. The long and double forms
            // pop 4 because the value takes two slots.
            case 79: // IASTORE
            this.currentFrame.pop(3);
            return 1;
            case 80: // LASTORE
            this.currentFrame.pop(4);
            return 1;
            case 81: // FASTORE
            this.currentFrame.pop(3);
            return 1;
            case 82: // DASTORE
            this.currentFrame.pop(4);
            return 1;
            case 83: // AASTORE
            this.currentFrame.pop(3);
            return 1;
            case 84: // BASTORE
            case 85: // CASTORE
            case 86: // SASTORE
            this.currentFrame.pop(3);
            return 1;

            /****************************** stack handling operations ******************************/
            case 87: // POP
            this.currentFrame.pop(1);
            return 1;
            // Removes two slots, which is either one long or double or two single-slot values.
            case 88: // POP2
            this.currentFrame.pop(2);
            return 1;
            case 89: // DUP
            this.currentFrame.push(this.currentFrame.peek(0));
            return 1;
            case 90: { // DUP_X1: ..., value2, value1 => ..., value1, value2, value1
                Object value1 = this.currentFrame.pop(1);
                Object value2 = this.currentFrame.pop(1);
                this.currentFrame.push(value1);
                this.currentFrame.push(value2);
                this.currentFrame.push(value1);
                return 1;
            }
            // When value2 is TOP, value3 and value2 together form one long or double, so only
            // value3 is pushed back. Pushing that marker is relied on to add its second slot
            // again.
            case 91: { // DUP_X2: ..., value3, value2, value1 => ..., value1, value3, value2, value1
                Object value1 = this.currentFrame.pop(1);
                Object value2 = this.currentFrame.pop(1);
                Object value3 = this.currentFrame.pop(1);
                this.currentFrame.push(value1);
                this.currentFrame.push(value3);
                if (value2 != TOP) {
                    this.currentFrame.push(value2);
                }
                this.currentFrame.push(value1);
                return 1;
            }
            // peek(1) is the entry below the top. If it is LONG or DOUBLE, the top two slots are
            // one value and a single push copies both. Otherwise, after the first push, peek(1) is
            // the old top, which gives value2, value1, value2, value1.
            case 92: { // DUP2: ..., value2, value1 => ..., value2, value1, value2, value1
                Object value2 = this.currentFrame.peek(1);
                this.currentFrame.push(value2);
                if (value2 != LONG && value2 != DOUBLE) {
                    this.currentFrame.push(this.currentFrame.peek(1));
                }
                return 1;
            }
            // value1 being TOP means value2 is a long or double marker and value1 is its second
            // slot, so each copy pushes only value2.
            case 93: { // DUP2_X1: ..., value3, value2, value1 => ..., value2, value1, value3, value2, value1
                Object value1 = this.currentFrame.pop(1);
                Object value2 = this.currentFrame.pop(1);
                Object value3 = this.currentFrame.pop(1);
                this.currentFrame.push(value2);
                if (value1 != TOP) {
                    this.currentFrame.push(value1);
                }
                this.currentFrame.push(value3);
                this.currentFrame.push(value2);
                if (value1 != TOP) {
                    this.currentFrame.push(value1);
                }
                return 1;
            }
            // TOP in value1 or value3 marks the second slot of a long or double, so only the
            // marker below it is pushed back for each copy.
            case 94: { // DUP2_X2: ..., value4, value3, value2, value1 => ..., value2, value1, value4, value3, value2, value1
                Object value1 = this.currentFrame.pop(1);
                Object value2 = this.currentFrame.pop(1);
                Object value3 = this.currentFrame.pop(1);
                Object value4 = this.currentFrame.pop(1);
                this.currentFrame.push(value2);
                if (value1 != TOP) {
                    this.currentFrame.push(value1);
                }
                this.currentFrame.push(value4);
                if (value3 != TOP) {
                    this.currentFrame.push(value3);
                }
                this.currentFrame.push(value2);
                if (value1 != TOP) {
                    this.currentFrame.push(value1);
                }
                return 1;
            }
            case 95: { // SWAP: ..., value2, value1 => ..., value1, value2
                Object value1 = this.currentFrame.pop(1);
                Object value2 = this.currentFrame.pop(1);
                this.currentFrame.push(value1);
                this.currentFrame.push(value2);
                return 1;
            }

            /****************************** stack operations ******************************/
            case 96: // IADD
            this.currentFrame.pop(1);
            return 1;
            case 97: // LADD
            this.currentFrame.pop(2);
            return 1;
            case 98: // FADD
            this.currentFrame.pop(1);
            return 1;
            case 99: // DADD
            this.currentFrame.pop(2);
            return 1;
            case 100: // ISUB
            this.currentFrame.pop(1);
            return 1;
            case 101: // LSUB
            this.currentFrame.pop(2);
            return 1;
            case 102: // FSUB
            this.currentFrame.pop(1);
            return 1;
            case 103: // DSUB
            this.currentFrame.pop(2);
            return 1;
            case 104: // IMUL
            this.currentFrame.pop(1);
            return 1;
            case 105: // LMUL
            this.currentFrame.pop(2);
            return 1;
            case 106: // FMUL
            this.currentFrame.pop(1);
            return 1;
            case 107: // DMUL
            this.currentFrame.pop(2);
            return 1;
            case 108: // IDIV
            this.currentFrame.pop(1);
            return 1;
            case 109: // LDIV
            this.currentFrame.pop(2);
            return 1;
            case 110: // FDIV
            this.currentFrame.pop(1);
            return 1;
            case 111: // DDIV
            this.currentFrame.pop(2);
            return 1;
            case 112: // IREM
            this.currentFrame.pop(1);
            return 1;
            case 113: // LREM
            this.currentFrame.pop(2);
            return 1;
            case 114: // FREM
            this.currentFrame.pop(1);
            return 1;
            case 115: // DREM
            this.currentFrame.pop(2);
            return 1;
            case 116: // INEG
            case 117: // LNEG
            case 118: // FNEG
            // Negation keeps the type and the slot count, so the frame is unchanged.
            case 119: // DNEG
            return 1;
            // Shifts pop only the int shift count. The value below keeps its int or long type.
            case 120: // ISHL
            case 121: // LSHL
            case 122: // ISHR
            case 123: // LSHR
            case 124: // IUSHR
            case 125: // LUSHR
            this.currentFrame.pop(1);
            return 1;
            case 126: // IAND
            this.currentFrame.pop(1);
            return 1;
            case 127: // LAND
            this.currentFrame.pop(2);
            return 1;
            case 128: // IOR
            this.currentFrame.pop(1);
            return 1;
            case 129: // LOR
            this.currentFrame.pop(2);
            return 1;
            case 130: // IXOR
            this.currentFrame.pop(1);
            return 1;
            case 131: // LXOR
            this.currentFrame.pop(2);
            return 1;
            // IINC changes a local's value but not its type, so the frame is unchanged. The length
            // of 3 covers the index byte and the constant byte.
            case 132: // IINC
            return 3;

            /****************************** conversion operations ******************************/
            case 133: // I2L
            // Each conversion pops the source's slot count and pushes the target kind.
            this.currentFrame.pop(1);
            this.currentFrame.push(LONG);
            return 1;
            case 134: // I2F
            this.currentFrame.pop(1);
            this.currentFrame.push(FLOAT);
            return 1;
            case 135: // I2D
            this.currentFrame.pop(1);
            this.currentFrame.push(DOUBLE);
            return 1;
            case 136: // L2I
            this.currentFrame.pop(2);
            this.currentFrame.push(INTEGER);
            return 1;
            case 137: // L2F
            this.currentFrame.pop(2);
            this.currentFrame.push(FLOAT);
            return 1;
            case 138: // L2D
            this.currentFrame.pop(2);
            this.currentFrame.push(DOUBLE);
            return 1;
            case 139: // F2I
            this.currentFrame.pop(1);
            this.currentFrame.push(INTEGER);
            return 1;
            case 140: // F2L
            this.currentFrame.pop(1);
            this.currentFrame.push(LONG);
            return 1;
            case 141: // F2D
            this.currentFrame.pop(1);
            this.currentFrame.push(DOUBLE);
            return 1;
            case 142: // D2I
            this.currentFrame.pop(2);
            this.currentFrame.push(INTEGER);
            return 1;
            case 143: // D2L
            this.currentFrame.pop(2);
            this.currentFrame.push(LONG);
            return 1;
            case 144: // D2F
            this.currentFrame.pop(2);
            this.currentFrame.push(FLOAT);
            return 1;
            // Narrowing within int keeps the INTEGER kind.
            case 145: // I2B
            case 146: // I2C
            case 147: // I2S
            return 1;

            /****************************** compare operations ******************************/
            case 148: // LCMP
            // Comparing two longs or two doubles pops four slots, while float comparisons pop two.
            this.currentFrame.pop(4);
            this.currentFrame.push(INTEGER);
            return 1;
            case 149: // FCMPL
            case 150: // FCMPG
            this.currentFrame.pop(2);
            this.currentFrame.push(INTEGER);
            return 1;
            case 151: // DCMPL
            case 152: // DCMPG
            this.currentFrame.pop(4);
            this.currentFrame.push(INTEGER);
            return 1;

            /****************************** jump operations ******************************/
            case 153: // IFEQ
            case 154: // IFNE
            case 155: // IFLT
            case 156: // IFGE
            case 157: // IFGT
            case 158: // IFLE
            // The taken branch is walked first with the popped frame. Returning 3 then lets this
            // walk continue with the fall-through instruction. The delta is signed and relative to
            // this opcode.
            this.currentFrame.pop(1);
            readFromInstruction(offset + this.reader.readShort(operand));
            return 3;
            case 159: // IF_ICMPEQ
            case 160: // IF_ICMPNE
            case 161: // IF_ICMPLT
            case 162: // IF_ICMPGE
            case 163: // IF_ICMPGT
            case 164: // IF_ICMPLE
            case 165: // IF_ACMPEQ
            case 166: // IF_ACMPNE
            this.currentFrame.pop(2);
            readFromInstruction(offset + this.reader.readShort(operand));
            return 3;

            case 167: // GOTO
            // The delta is returned as the advance, so the walk simply continues at the target.
            return this.reader.readShort(operand);
            case 168: // JSR: the return address is only on the stack inside the subroutine
            // readFromInstruction restores the frame it started with. The fall-through after the
            // JSR therefore sees the locals as they were before the subroutine, and only the
            // pushed marker needs popping.
            this.currentFrame.push(RETURN_ADDRESS);
            readFromInstruction(offset + this.reader.readShort(operand));
            this.currentFrame.pop(1);
            return 3;
            case 169: // RET
            // RET ends the path. The continuation after each JSR is handled by the JSR case
            // instead.
            return 0;

            case 170: // TABLESWITCH
            // Switches walk every case target, then return the default delta so the default path
            // continues in this loop.
            return readTableSwitch(offset);
            case 171: // LOOKUPSWITCH
            return readLookupSwitch(offset);

            /****************************** return operations ******************************/
            case 172: // IRETURN
            case 173: // LRETURN
            case 174: // FRETURN
            case 175: // DRETURN
            case 176: // ARETURN
            case 177: // RETURN
            return 0;

            /****************************** field operations ******************************/
            case 178: // GETSTATIC
            // The member helpers take the instruction offset, not the operand position, and add 1
            // themselves.
            pushField(true, readMemberDescriptor(offset));
            return 3;
            case 179: // PUTSTATIC
            popField(true, readMemberDescriptor(offset));
            return 3;
            case 180: // GETFIELD
            pushField(false, readMemberDescriptor(offset));
            return 3;
            case 181: // PUTFIELD
            popField(false, readMemberDescriptor(offset));
            return 3;

            /****************************** method operations ******************************/
            case 182: // INVOKEVIRTUAL
            case 183: // INVOKESPECIAL
            case 184: // INVOKESTATIC
            case 185: // INVOKEINTERFACE
            readMethod(opcode, offset);
            // INVOKEINTERFACE carries a count byte and a zero byte after its u2 index, hence 5.
            return opcode != 185 ? 3 : 5;
            case 186: // INVOKEDYNAMIC
            readInvokeDynamic(offset);
            return 5;

            /****************************** array operations ******************************/
            case 187: // NEW
            // Each NEW pushes a fresh NewLabel, which stays distinct by identity until the
            // matching <init> call replaces it.
            this.currentFrame.push(new FrameInfo.NewLabel(this.reader.readClass(operand, this.buffer)));
            return 3;
            case 188: // NEWARRAY
            this.currentFrame.pop(1);
            // Pops the count, and the atype operand byte indexes NEWARRAY_TYPES directly.
            this.currentFrame.push(FrameInfo.NEWARRAY_TYPES[this.reader.readByte(operand)]);
            return 2;
            case 189: // ANEWARRAY
            pushNewArray(operand);
            return 3;
            case 190: // ARRAYLENGTH
            this.currentFrame.pop(1);
            this.currentFrame.push(INTEGER);
            return 1;
            case 191: // ATHROW
            // Ends the path. Handlers are covered by the exception-table pass in readMethod.
            return 0;
            case 192: // CHECKCAST
            this.currentFrame.pop(1);
            // Replaces the reference with the cast target read from the pool, which may be a class
            // name or an array descriptor.
            this.currentFrame.push(this.reader.readClass(operand, this.buffer));
            return 3;
            case 193: // INSTANCEOF
            this.currentFrame.pop(1);
            this.currentFrame.push(INTEGER);
            return 3;
            case 194: // MONITORENTER
            case 195: // MONITOREXIT
            this.currentFrame.pop(1);
            return 1;

            case 196: // WIDE
            return readWide(offset);
            case 197: // MULTIANEWARRAY
            // pushMultiNewArray receives the operand position, not the instruction offset.
            pushMultiNewArray(operand);
            return 4;

            /****************************** jump extended operations ******************************/
            case 198: // IFNULL
            case 199: // IFNONNULL
            this.currentFrame.pop(1);
            readFromInstruction(offset + this.reader.readShort(operand));
            return 3;

            case 200: // GOTO_W
            // Four-byte signed delta, returned as the advance just like GOTO.
            return this.reader.readInt(operand);
            case 201: // JSR_W: the return address is only on the stack inside the subroutine
            this.currentFrame.push(RETURN_ADDRESS);
            readFromInstruction(offset + this.reader.readInt(operand));
            this.currentFrame.pop(1);
            return 5;

            default:
            // Any opcode not listed aborts the analysis.
            throw RecompilerError.invalidState("opcode:" + opcode);
        }
    }

    /**
     * Follows the pool chain: the InvokeDynamic entry's second u2 names a NameAndType, and that
     * entry's second u2 names the call site descriptor. getArgumentsAndReturnSizes counts one
     * receiver slot that a dynamic call lacks, hence the -1. Example:
     * (ILjava/lang/String;)Ljava/lang/Runnable; gives an argument size of 3, so 2 slots are popped
     * and a Runnable reference is pushed.
     */
    private void readInvokeDynamic(int offset) {
        int index = this.startOpcodeIndex + offset + 1; // opcode skipped
        int entry = this.reader.getItem(this.reader.readUnsignedShort(index)); // InvokeDynamic entry
        entry = this.reader.getItem(this.reader.readUnsignedShort(entry + 2)); // NameAndType entry
        String desc = this.reader.readUTF8(entry + 2, this.buffer); // descriptor
        int sizes = Type.getArgumentsAndReturnSizes(desc);
        int length = (sizes >> 2) - 1;
        this.currentFrame.pop(length);
        int idx = desc.lastIndexOf(')') + 1;
        this.currentFrame.pushDescriptor(desc, idx);
    }

    /**
     * WIDE prefixes a load, store, IINC or RET with a u2 local index. The returned lengths 4 and 6
     * count the WIDE byte itself. Example: WIDE ILOAD 300 takes four bytes: WIDE, ILOAD and two
     * index bytes.
     */
    private int readWide(int offset) {
        int index = this.startOpcodeIndex + offset + 1; // skip opcode
        int opcode = this.reader.readByte(index++);

        switch (opcode) {
            case 21: // ILOAD
            case 22: // LLOAD
            case 23: // FLOAD
            case 24: // DLOAD
            case 25: // ALOAD
            this.currentFrame.load(this.reader.readUnsignedShort(index));
            return 4;
            case 54: // ISTORE
            case 55: // LSTORE
            case 56: // FSTORE
            case 57: // DSTORE
            case 58: // ASTORE
            this.currentFrame.store(this.reader.readUnsignedShort(index));
            return 4;
            case 132: // IINC
            return 6;
            case 169: // RET
            // A wide RET ends the path, like the plain RET.
            return 0;
            default:
            throw RecompilerError.invalidState("wide opcode:" + opcode);
        }
    }

    /**
     * After the opcode come 0 to 3 padding bytes, so that the next field starts at a multiple of 4
     * from the code start. Then come default, low, high and high - low + 1 jump deltas, all
     * four-byte values relative to the switch opcode.
     */
    private int readTableSwitch(int offset) {
        int index = this.startOpcodeIndex + offset; // to get the opcode
        this.currentFrame.pop(1);
        // Moves index to startOpcodeIndex + ((offset + 4) & ~3). Example: an opcode at offset 5
        // gives 9 & ~3 = 8, which skips the opcode and padding bytes 6 and 7.
        index += (-offset) + ((offset + 4) & ~3); // skip the opcode and the padding

        int defaultOffset = this.reader.readInt(index);
        index += 4;
        int low = this.reader.readInt(index);
        index += 4;
        int high = this.reader.readInt(index);
        // Example: low 2 and high 5 give 4 case targets.
        int length = high - low + 1;
        index += 4;

        for (int i = 0; i < length; ++i) {
            readFromInstruction(offset + this.reader.readInt(index));
            index += 4;
        }
        // Returned as the advance, so readFromInstruction continues at the default target.
        return defaultOffset;
    }

    /**
     * Uses the same alignment as a table switch. After default come npairs and then npairs
     * eight-byte pairs of match value and delta.
     */
    private int readLookupSwitch(int offset) {
        int index = this.startOpcodeIndex + offset; // to get the opcode
        this.currentFrame.pop(1);
        index += (-offset) + ((offset + 4) & ~3); // skip the opcode and the padding

        int defaultOffset = this.reader.readInt(index);
        index += 4;
        int length = this.reader.readInt(index);
        index += 4;

        for (int i = 0; i < length; ++i) {
            index += 4; // skip the match value
            readFromInstruction(offset + this.reader.readInt(index));
            index += 4;
        }
        return defaultOffset;
    }

    /**
     * offset here is the absolute operand position: a u2 class index, then the dimensions byte at
     * +2. One count is popped per dimension, and the array descriptor from the pool is pushed.
     * Example: new int[2][3] has 2 dimensions, so it pops two ints and pushes [[I.
     */
    private void pushMultiNewArray(int offset) {
        int dimensions = this.reader.readByte(offset + 2);
        this.currentFrame.pop(dimensions);
        String type = this.reader.readClass(offset, this.buffer);
        this.currentFrame.push(type);
    }

    private void pushNewArray(int index) {
        this.currentFrame.pop(1);
        String type = this.reader.readClass(index, this.buffer);
        String descriptor;
        if (type.charAt(0) == '[') {
            descriptor = "[" + type;
        } else {
            descriptor = "[L" + type + ';';
        }
        this.currentFrame.push(descriptor);
    }

    /**
     * getArgumentsAndReturnSizes >> 2 is the argument slot count plus one for the receiver, which
     * is exactly what an instance call pops. Static calls subtract the receiver. Example: (IJ)V
     * gives 1 + 1 + 2 = 4, so INVOKEVIRTUAL pops 4 and INVOKESTATIC pops 3.
     */
    private void readMethod(int opcode, int memberIndex) {
        String name = readMemberName(memberIndex);
        String descriptor = readMemberDescriptor(memberIndex);
        int length = Type.getArgumentsAndReturnSizes(descriptor) >> 2;
        if (opcode == 184) { // INVOKESTATIC
            length -= 1;
        } else if (opcode == 183 && name.equals("<init>")) { // INVOKESPECIAL
            // The receiver sits just below the arguments, at depth length - 1. Example: <init>(I)V
            // gives length 2, so peek(1) is the object under the int argument.
            Object label = this.currentFrame.peek(length - 1);
            String newRef;
            // UNINITIALIZED_THIS means a constructor calling its own <init>, so the receiver
            // becomes this class. A NewLabel carries the class from its NEW. Any other value falls
            // back to the owner class of the called method.
            if (label == Opcodes.UNINITIALIZED_THIS) {
                newRef = this.thisRef;
            } else if (label instanceof FrameInfo.NewLabel) {
                newRef = ((FrameInfo.NewLabel) label).type;
            } else {
                newRef = readMemberClass(memberIndex);
            }
            // Replacement is by identity, so every DUP copy and every local holding this same
            // label becomes initialized, while labels from other NEW instructions stay untouched.
            for (int k = 0; k < this.currentFrame.stack.length; ++k) {
                if (label == this.currentFrame.stack[k]) {
                    this.currentFrame.stack[k] = newRef;
                }
            }
            for (int k = 0; k < this.currentFrame.locals.length; ++k) {
                if (label == this.currentFrame.locals[k]) {
                    this.currentFrame.locals[k] = newRef;
                }
            }
        }
        // Pops the arguments and the receiver, then pushes the return type parsed from just past
        // ')'.
        this.currentFrame.pop(length);
        this.currentFrame.pushDescriptor(descriptor, descriptor.lastIndexOf(')') + 1);
    }

    /**
     * GETFIELD pops the object reference and GETSTATIC pops nothing. Both push the field type
     * parsed from the whole descriptor.
     */
    private void pushField(boolean isStatic, String descriptor) {
        if (!isStatic) {
            this.currentFrame.pop(1);
        }
        this.currentFrame.pushDescriptor(descriptor, 0);
    }

    /**
     * Pops the value, which takes two slots for J or D descriptors. PUTFIELD also pops the object
     * reference beneath it.
     */
    private void popField(boolean isStatic, String descriptor) {
        char type = descriptor.charAt(0);
        this.currentFrame.pop(type == 'J' || type == 'D' ? 2 : 1);
        if (!isStatic) {
            this.currentFrame.pop(1);
        }
    }

    /**
     * A member reference in the pool starts with its class index, so this resolves the owner class
     * of the field or method reference at instruction offset memberIndex.
     */
    public String readMemberClass(int memberIndex) {
        int index = this.startOpcodeIndex + memberIndex + 1; // first index
        index = this.reader.getItem(this.reader.readUnsignedShort(index));
        return this.reader.readClass(index, this.buffer);
    }

    /**
     * Follows the reference's second u2 to its NameAndType and reads the name from that entry's
     * first u2.
     */
    public String readMemberName(int memberIndex) {
        int index = this.startOpcodeIndex + memberIndex + 1; // first index
        index = this.reader.getItem(this.reader.readUnsignedShort(index));
        index = this.reader.getItem(this.reader.readUnsignedShort(index + 2));
        return this.reader.readUTF8(index, this.buffer);
    }

    /**
     * Same chain as readMemberName, but reads the descriptor from the NameAndType's second u2 at
     * +2.
     */
    public String readMemberDescriptor(int memberIndex) {
        int index = this.startOpcodeIndex + memberIndex + 1; // first index
        index = this.reader.getItem(this.reader.readUnsignedShort(index));
        index = this.reader.getItem(this.reader.readUnsignedShort(index + 2));
        return this.reader.readUTF8(index + 2, this.buffer);
    }


    /**
     * Frames recorded for one offset. frames holds distinct frames from the front, ends at the
     * first null and grows by 8 slots at a time. minLocalsCount is the smallest locals count among
     * them, while the stack count is fixed by the first frame and every later frame must match it.
     */
    private final class InstructionInfo {

        private static final int FRAME_INFO_INCREMENT = 8;

        final int opcodeOffset;
        FrameInfo[] frames;
        int minLocalsCount;
        final int minStackCount;
        /**
         * Counts every frame offered, including the first one and any found equal to an existing
         * frame.
         */
        int mergedFrames;

        private InstructionInfo(int opcodeOffset, FrameInfo frame) {
            this.opcodeOffset = opcodeOffset;
            this.frames = new FrameInfo[FRAME_INFO_INCREMENT];
            this.frames[0] = frame;
            this.minLocalsCount = frame.localsCount;
            this.minStackCount = frame.stackCount;

            this.mergedFrames = 1;
        }

        /**
         * Returns the frames trimmed to their used prefix. When the array is exactly full, it is
         * returned without a copy.
         */
        public FrameInfo[] getFrameInfo() {
            FrameInfo[] frames = this.frames;
            int count = 0;
            while (count < frames.length && frames[count] != null) {
                ++count;
            }
            if (count < frames.length) {
                frames = Arrays.copyOf(frames, count);
            }
            return frames;
        }

        /**
         * Returns true only when some recorded frame already covers the incoming one, with no
         * conflicting and no replaced value in locals or stack, which tells the walk to stop.
         * Otherwise the frame goes into the first free slot, or the array grows by 8 and the frame
         * is appended, and false lets the walk continue. A REPLACE widens a recorded frame but
         * still counts as a change, so the incoming frame is kept as well.
         */
        public boolean mergeFrame(FrameInfo frame) {
            ++this.mergedFrames;
            // Lowering the minimum before comparing means only the registers common to every frame
            // seen so far are compared.
            if (frame.localsCount < this.minLocalsCount) {
                this.minLocalsCount = frame.localsCount;
            }
            // All paths into one instruction must arrive with the same stack depth, and a mismatch
            // aborts the analysis.
            if (frame.stackCount != this.minStackCount) {
                throw RecompilerError.invalidState();
            }
            FrameInfo[] frames = this.frames;
            for (int k = 0; k < frames.length; ++k) {
                FrameInfo existing = frames[k];
                if (existing == null) {
                    frames[k] = frame;
                    return false;
                }
                // The stack is compared only when the locals match. A frame with different locals
                // moves on without touching that recorded frame's stack.
                if (mergeLocals(existing, frame)) {
                    if (mergeStack(existing, frame)) {
                        return true;
                    }
                }
            }
            // No free slot and no match: grow by FRAME_INFO_INCREMENT and put the frame at the old
            // length, the first new slot.
            this.frames = Arrays.copyOf(frames, frames.length + FRAME_INFO_INCREMENT);
            this.frames[frames.length] = frame;
            return false;
        }

        /**
         * Compares slot by slot over the shared stack depth. DIFFERENT and REPLACE both report a
         * change, and REPLACE also writes the incoming value into the recorded frame.
         */
        private boolean mergeStack(FrameInfo existing, FrameInfo current) {
            boolean unchanged = true;
            for (int i = 0; i < this.minStackCount; ++i) {
                Object curType = existing.stack[i];
                Object newType = current.stack[i];
                MergeInfo mergeInfo = mergeValues(curType, newType);
                if (mergeInfo == MergeInfo.DIFFERENT) {
                    unchanged = false;
                } else if (mergeInfo == MergeInfo.REPLACE) {
                    existing.stack[i] = newType;
                    unchanged = false;
                }
            }
            return unchanged;
        }

        /**
         * Same rule as mergeStack, applied to the first minLocalsCount registers.
         */
        private boolean mergeLocals(FrameInfo existing, FrameInfo current) {
            boolean unchanged = true;
            for (int i = 0; i < this.minLocalsCount; ++i) {
                Object curType = existing.locals[i];
                Object newType = current.locals[i];
                MergeInfo mergeInfo = mergeValues(curType, newType);
                if (mergeInfo == MergeInfo.DIFFERENT) {
                    unchanged = false;
                } else if (mergeInfo == MergeInfo.REPLACE) {
                    existing.locals[i] = newType;
                    unchanged = false;
                }
            }
            return unchanged;
        }

        /**
         * Equal markers, or markers with equal saveable types, are kept. Two distinct NewLabels,
         * or TOP against a return address, all map to VOID_TYPE and count as equal. Between
         * references, the NULL marker yields to a concrete type: a recorded NULL against
         * java/lang/String gives REPLACE, and a recorded String against NULL gives KEEP. Anything
         * else, such as INTEGER against FLOAT or String against Object, is DIFFERENT.
         */
        private MergeInfo mergeValues(Object existing, Object current) {
            if (ObjectsUtils.equals(existing, current)) {
                return MergeInfo.KEEP;
            }
            Type exType = toSaveableType(existing);
            Type newType = toSaveableType(current);
            if (ObjectsUtils.equals(exType, newType)) {
                return MergeInfo.KEEP;
            } else if (isReferenceType(exType) && isReferenceType(newType)) {
                if (exType == null) {
                    return MergeInfo.REPLACE;
                } else if (newType == null) {
                    return MergeInfo.KEEP;
                } else if (exType.equals(newType)) {
                    return MergeInfo.KEEP;
                }
            }
            return MergeInfo.DIFFERENT;
        }

        /**
         * null stands for the NULL marker. ARRAY and OBJECT sit at the top of ASM's sort
         * numbering, so the comparison selects them.
         */
        private boolean isReferenceType(Type type) {
            return type == null || type.getSort() >= Type.ARRAY;
        }

        /**
         * When the injector is positioned at this instruction and the class has a stack map table,
         * the count is capped at the injector's next free local.
         */
        public int getLocalsCount() {
            int minLocalsCount = this.minLocalsCount;
            if (injector.getCurrentInstruction() == this.opcodeOffset) {
                if (injector.hasStackMapTableAttribute()) {
                    minLocalsCount = Math.min(minLocalsCount, injector.getNextFreeLocal());
                }
            }
            return minLocalsCount;
        }

        /**
         * mergeFrame makes every frame share one stack count, so the first frame's count serves
         * for all.
         */
        public int getStackCount() {
            if (this.frames != null) {
                FrameInfo info = this.frames[0];
                if (info != null) {
                    return info.stackCount;
                }
            }
            return 0;
        }

        /**
         * Folds the register's type across all frames. An unusable value returns VOID_TYPE at
         * once, NULL markers are absorbed by the other reference types, and two different
         * reference types return null. Examples: INTEGER on every path gives INT_TYPE, INTEGER and
         * FLOAT give VOID_TYPE, NULL then java/lang/String gives String, String and Object give
         * null, and NULL on every path gives VOID_TYPE.
         */
        public Type getCommonLocalsType(int reg) {
            if (reg >= 0 && reg < getLocalsCount()) {
                Type lastType = null;
                for (FrameInfo frame : this.frames) {
                    if (frame == null) {
                        break;
                    }
                    Type type = toSaveableType(frame.locals[reg]);
                    if (type == Type.VOID_TYPE) {
                        return Type.VOID_TYPE;
                    }
                    // A leading NULL leaves lastType null, so the next frame's type is taken as it
                    // is.
                    if (lastType != null) {
                        type = toCommonType(lastType, type);
                        if (type == null || type == Type.VOID_TYPE) {
                            return type;
                        }
                    }
                    lastType = type;
                }
                return lastType != null ? lastType : Type.VOID_TYPE;
            }
            BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid state");
            return Type.VOID_TYPE;
        }

        /**
         * Maps a frame marker to an ASM Type. Names and array descriptors become object or array
         * types, primitive markers their types, and NULL becomes null. Markers with no storable
         * type become VOID_TYPE.
         */
        private Type toSaveableType(Object object) {
            if (isInaccessibleType(object)) {
                return Type.VOID_TYPE;
            } else if (object instanceof String) {
                return Type.getObjectType((String) object);
            } else if (object == Opcodes.INTEGER) {
                return Type.INT_TYPE;
            } else if (object == Opcodes.FLOAT) {
                return Type.FLOAT_TYPE;
            } else if (object == Opcodes.DOUBLE) {
                return Type.DOUBLE_TYPE;
            } else if (object == Opcodes.LONG) {
                return Type.LONG_TYPE;
            } else if (object == Opcodes.NULL) {
                return null;
            }
            // An unrecognised marker is reported through the self-test hook and otherwise treated
            // as unusable.
            BuiltInSelfTest.RECOMPILER.failIfEnabled("invalid state");
            return Type.VOID_TYPE;
        }

        /**
         * Values that cannot be saved into a register: an empty slot, TOP, an uninitialized this
         * or NEW result, and a JSR return address.
         */
        private boolean isInaccessibleType(Object object) {
            return object == null || object == Opcodes.TOP || object == Opcodes.UNINITIALIZED_THIS || object == RETURN_ADDRESS || object instanceof FrameInfo.NewLabel;
        }

        /**
         * Same fold as getCommonLocalsType, bounded by the shared stack depth instead of the
         * locals count.
         */
        public Type getCommonStackType(int pos) {
            if (pos >= 0 && pos < getStackCount()) {
                Type lastType = null;
                for (FrameInfo frame : this.frames) {
                    if (frame == null) {
                        break;
                    }
                    Type type = toSaveableType(frame.stack[pos]);
                    if (type == Type.VOID_TYPE) {
                        return Type.VOID_TYPE;
                    }
                    if (lastType != null) {
                        type = toCommonType(lastType, type);
                        if (type == null || type == Type.VOID_TYPE) {
                            return type;
                        }
                    }
                    lastType = type;
                }
                return lastType != null ? lastType : Type.VOID_TYPE;
            }
            BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid state");
            return Type.VOID_TYPE;
        }

        /**
         * Merges two types from different paths. NULL (null) adopts lastType, equal types stay,
         * two different reference types return null, and any other mismatch returns VOID_TYPE.
         * lastType must be non-null, which the callers ensure by skipping the merge until they
         * have one.
         */
        private Type toCommonType(Type lastType, Type type) {
            if (lastType == null) {
                throw RecompilerError.invalidState("lastType cannot be null");
            }
            if (type == null) {
                return lastType;
            }
            if (lastType.equals(type)) {
                return type;
            }
            boolean lastIsRef = lastType.getSort() >= Type.ARRAY;
            boolean isRef = type.getSort() >= Type.ARRAY;
            if (lastIsRef && isRef) {
                return null;
            }
            return Type.VOID_TYPE;
        }

        /**
         * Returns the distinct stack types across the frames in first-seen order. Unlike the
         * locals version, it keeps VOID_TYPE and null entries.
         */
        public Type[] getCompetingStackTypes(int pos) {
            if (pos >= 0 && pos < getStackCount()) {
                List<Type> result = new ArrayList<>();
                for (FrameInfo frame : this.frames) {
                    if (frame == null) {
                        break;
                    }
                    Type type = toSaveableType(frame.stack[pos]);
                    if (!result.contains(type)) {
                        result.add(type);
                    }
                }
                return result.toArray(new Type[0]);
            }
            BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid state");
            return null;
        }

        /**
         * Returns the distinct register types across the frames in first-seen order. It returns
         * null as soon as a frame holds an unusable value, and it skips NULL markers, so a
         * register that is NULL on every path gives an empty array.
         */
        public Type[] getCompetingLocalsTypes(int reg) {
            if (reg >= 0 && reg < getLocalsCount()) {
                List<Type> result = new ArrayList<>();
                for (FrameInfo frame : this.frames) {
                    if (frame == null) {
                        break;
                    }
                    Type type = toSaveableType(frame.locals[reg]);
                    if (type == Type.VOID_TYPE) {
                        return null;
                    }
                    if (type != null) {
                        if (!result.contains(type)) {
                            result.add(type);
                        }
                    }
                }
                return result.toArray(new Type[0]);
            }
            BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid state");
            return null;
        }
    }
}
