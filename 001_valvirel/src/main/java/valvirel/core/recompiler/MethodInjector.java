/*
 * Forwards a method's instructions to the ASM visitor stored in mv and, when frame computation is
 * on, tracks the type of every operand-stack slot and local slot. Each visitXxx runs the matching
 * computeXxx before it delegates, and visitFrame resets the tracked state from the method's own
 * frames. That tracked state lets callers save a frame and inject it later at a label, or reserve
 * extra locals and stack for injected code. visitMethod must come first for each method, fixed
 * variables only before the first instruction, and temporary ones before each injection.
 * Internally null marks an unknown slot and an explicit TOP follows each long or double;
 * writeFrame turns this back into ASM's compact frame form.
 */
package valvirel.core.recompiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.env.JREInfo;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.recompiler.asm.AdditionalOpcodes;

/**
 * Enables code injection into a method of a modified class.
 */
public final class MethodInjector extends MethodVisitor implements AdditionalOpcodes {

	/**
	 * Frame-type sentinel that lastType holds before any frame; visitSavedFrame rejects a Frame
	 * whose type equals it.
	 */
	private static final short UNDEFINED = Short.MIN_VALUE;
	private static final Object[] EMPTY_ARRAY = new Object[0];

	/**
	 * Extra slots added whenever a type array grows, so that several small reservations in a row
	 * do not each reallocate.
	 */
	private static final int SLOT_GROWTH_INCREMENT = 8;
	/**
	 * Supplies the class reader, class name, class-file version and the already-loaded flag that
	 * decide whether frames are computed.
	 */
	private final RecompilerClassVisitor classVisitor;
	/**
	 * Together with an already-loaded class, turns off frame computation, but only on hosts older
	 * than Java 24.
	 */
	private final boolean preferRetransform;
	private final String className;
	/**
	 * When set, version 50 (Java 6) classes get no computed frames even if their method has a
	 * StackMapTable.
	 */
	private final boolean stripStackMapFramesFromJava6;

	/**
	 * Decided per method in visitMethod; computeStackMapFramesError can clear it halfway through a
	 * method, after which nothing more is tracked.
	 */
	private boolean computeStackMapFrames;
	/**
	 * The method's own limits, held as char so they stay in 0..0xFFFF; every fixed or temporary
	 * reservation starts from these.
	 */
	private char maxStack;
	private char maxLocals;
	/**
	 * Integer.MIN_VALUE until the first nextInstruction call, so a negative value means no
	 * instruction has been visited yet.
	 */
	private int currentOpcodeOffset;
	private short lastType;
	/**
	 * Number of local slots whose types are tracked; it counts a long or double as two slots.
	 */
	private char nextFreeLocal;
	/**
	 * One entry per local slot: a type, null for unknown, or TOP for the second half of a long or
	 * double.
	 */
	private Object[] nextLocals;
	/**
	 * Height of the simulated operand stack in slots; nextStack entries at this index or above are
	 * stale.
	 */
	private char nextFreeStack;
	private Object[] nextStack;

	/**
	 * Start index of the temporary-variable region that the latest allocTempVariables call handed
	 * out.
	 */
	private char nextTempVariable;
	/**
	 * Zero while no fixed variables exist, otherwise the index just past them; the fixed region
	 * starts at maxLocals.
	 */
	private char nextFixedVariable;
	/**
	 * The currently reserved number of temporary variables, starting at nextTempVariable.
	 */
	private char tempVariableRange;
	/**
	 * Extra operand-stack slots reserved above maxStack; within one method it only grows.
	 */
	private char tempStackRange;

	/**
	 * The mutable default frame object for saved frame visitors (see {@link #visitSavedFrame(Label)}).
	 */
	private Frame defaultSavedFrame;

	/**
	 * Used only to build the error messages in computeStackMapFramesError.
	 */
	private String methodName;
	private String methodDesc;

	/**
	 * The method's own exception table entries, written at {@link #visitMaxs} after the injected ones.
	 */
	private final List<Runnable> tryCatchBlocks = new ArrayList<>();

	/**
	 * Does nothing at class end; all per-method state is reset in visitMethod.
	 */
	void visitClassEnd() {
		// no-op
	}

	/**
	 * No delegate is given to super here; visitMethod sets mv for each method, so one instance
	 * serves every method of a class.
	 */
	MethodInjector(RecompilerClassVisitor mv, boolean preferRetransform, boolean stripStackMapFramesFromJava6) {
		super(Opcodes.ASM9);
		this.classVisitor = mv;
		this.preferRetransform = preferRetransform;
		this.className = mv.getClassName();
		this.stripStackMapFramesFromJava6 = stripStackMapFramesFromJava6;
		// The arrays are pre-sized from the class reader's peak values, so visitMethod only
		// reallocates for a method that needs more.
		int peakStack = mv.getClassReader().getPeakMaxStack();
		if (peakStack > 0)
			nextStack = new Object[peakStack];
		else
			nextStack = EMPTY_ARRAY;
		int peakLocals= mv.getClassReader().getPeakMaxLocals();
		if (peakLocals > 0)
			nextLocals = new Object[peakLocals];
		else
			nextLocals = EMPTY_ARRAY;
	}

	/**
	 * The next local that is free for allocation which was computed when injecting frames.
	 * 
	 * @return the next free local index
	 */
	public int getNextFreeLocal() {
		// This value only moves while frames are computed; otherwise it keeps whatever the last
		// computed method left.
		return nextFreeLocal;
	}

	void visitMethod(MethodVisitor mv, int access, String name, String desc, int maxStack, int maxLocals) {
		// Rebinds the writer for this method and clears every per-method reservation from the
		// previous method.
		this.mv = mv;

		this.methodName = name;
		this.methodDesc = desc;

		this.nextTempVariable = 0;
		this.nextFixedVariable = 0;
		this.tempVariableRange = 0;
		this.tempStackRange = 0;

		this.maxStack = (char) maxStack;
		this.maxLocals = (char) maxLocals;
		// Marks "before the first instruction"; allocFixedVariables is only allowed while this
		// stays negative.
		this.currentOpcodeOffset = Integer.MIN_VALUE;
		this.computeStackMapFrames = computeStackMapFrames(name, desc);
		if (computeStackMapFrames) {
			lastType = UNDEFINED;
			nextFreeStack = 0;
			// The arrays only grow; they are reused across methods, so stale entries beyond the
			// counts are expected.
			if (nextStack.length < maxStack) {
				nextStack = new Object[maxStack];
			}
			if (nextLocals.length < maxLocals) {
				nextLocals = new Object[maxLocals];
			}
			int nextLocal = 0;
			// In an instance method slot 0 holds this; in a constructor it stays
			// UNINITIALIZED_THIS until computeMethodInsn sees the super or this constructor call.
			if ((access & Opcodes.ACC_STATIC) == 0) {
				nextLocal = 1;
				store(0, name.equals("<init>") ? Opcodes.UNINITIALIZED_THIS : className);
			}
			// Offset 1 skips the '(' and the result is the first slot after the arguments; for a
			// static (JD)V, J fills slots 0-1 and D fills 2-3, giving 4.
			int nextLocalsCount = storeDescriptor(nextLocal, desc, 1);
			nextFreeLocal = (char) nextLocalsCount;
			//null out known next free locals (since we reuse a local slot we might have stale values)
			Arrays.fill(nextLocals, nextFreeLocal, maxLocals, null);
		}
	}

	/**
	 * Offsets must be non-negative and must not go down; a violation only fails the self-test if
	 * it is enabled, and the offset is stored anyway.
	 */
	void nextInstruction(int newOpcode, int opcodeOffset, int opcodeLength) {
		if (opcodeOffset < 0 || opcodeOffset < this.currentOpcodeOffset) {
			BuiltInSelfTest.RECOMPILER.failIfEnabled("Invalid state");
		}
		this.currentOpcodeOffset = opcodeOffset;
	}

	/**
	 * Returns the offset of the instruction that is currently visited.
	 */
	public int getCurrentInstruction() {
		return currentOpcodeOffset;
	}

	/**
	 * @return true iff the stack map frames of the method are tracked and written
	 */
	private boolean computeStackMapFrames(String name, String desc) {
		// Example: on a Java 24+ host a version 51 class always gets frames, and a version 50
		// class only gets them if it has a StackMapTable. On older hosts an already-loaded class
		// with preferRetransform gets none, version 50 needs the attribute and no stripping, and
		// version 51 or higher always gets them.
		int major = classVisitor.getClassReader().getMajorVersion();
		if (major <= Opcodes.V1_5) {
			return false;//no need to compute frames for pre java 1.6 version classes
		} else {

			var stackMapTableAttr = classVisitor.getClassFileInfo().hasStackMapTableAttribute(name, desc);

			if (JREInfo.getHostInfo().isJava24Plus()) {
				return major > Opcodes.V1_6 || stackMapTableAttr;
			}

			if (this.classVisitor.isAlreadyLoaded() && preferRetransform) {
				return false;
			}

			if (major == Opcodes.V1_6) {
				return !stripStackMapFramesFromJava6 && stackMapTableAttr;
			} else {
				return true;
			}
		}
	}

	public MethodVisitor getMethodWriter() {
		return mv;
	}

	/**
	 * Incoming frames are only forwarded while frames are computed; otherwise they are dropped.
	 * Each one resets the tracked stack and locals from the method's own type state.
	 */
	@Override
	public void visitFrame(int type, int localsCount, Object[] localTypes, int stackCount, Object[] stackTypes) {
		if (computeStackMapFrames) {
			lastType = (short) type;
			nextFreeStack = (char) readFrame(stackTypes, nextStack, stackCount);
			int nextLocalsCount = readFrame(localTypes, nextLocals, localsCount);
			// The expanded locals count is larger than the declared maxLocals, so the class file
			// is inconsistent.
			if (nextLocalsCount > maxLocals) {
				throw classVisitor.getClassReader().verifyError("Arguments can't fit into locals in class file " + className);
			}
			//locals past the frame are undefined
			Arrays.fill(nextLocals, nextLocalsCount, maxLocals, null);
			// Example: locals [this, J], maxLocals 4, one fixed String at slot 4: expanded [this,
			// LONG, TOP, null, String] is rewritten as [this, LONG, TOP, String] with count 4.
			// This keeps the fixed variable alive across the frame.
			if (nextFixedVariable > 0) {
				//the fixed variables have to be part of every visited frame
				localTypes = new Object[nextLocals.length];
				// Slots between the frame's end and maxLocals were nulled above, so writeFrame
				// writes them out as TOP.
				localsCount = writeFrame(nextLocals, localTypes, nextFixedVariable);
				nextLocalsCount = nextFixedVariable;
			}
			nextFreeLocal = (char) nextLocalsCount;
			super.visitFrame(type, localsCount, localTypes, stackCount, stackTypes);
		}
	}

	/**
	 * Takes its arrays in compact form (as saveFrame produces) and expands them into the tracked
	 * state. The NOP gives the emitted frame an instruction of its own at its offset.
	 */
	private void injectFrame(int type, int localsCount, Object[] localTypes, int stackCount, Object[] stackTypes) {
		if (computeStackMapFrames) {
			lastType = (short) type;
			nextFreeLocal = (char) readFrame(localTypes, nextLocals, localsCount);
			nextFreeStack = (char) readFrame(stackTypes, nextStack, stackCount);
			super.visitFrame(type, localsCount, localTypes, stackCount, stackTypes);
			super.visitInsn(Opcodes.NOP);
		}
	}

	/**
	 * Visits the given label and injects the default saved frame (see {@link #saveFrame()}) at it.
	 * The frame is injected iff the {@link MethodInjector} is computing stack
	 * map frames.
	 * 
	 * @param label
	 *            the current label
	 */
	public void visitSavedFrame(Label label) {
		// saveFrame() must have been called at least once before, otherwise there is no default
		// frame to reuse.
		if (defaultSavedFrame == null) {
			throw RecompilerError.invalidState();
		}
		visitSavedFrame(defaultSavedFrame, label);
	}

	/**
	 * @see #visitSavedFrame(Label)
	 */
	public void visitSavedFrame(Frame state, Label label) {
		// The label is visited even when frames are not computed, so jump targets to it still
		// resolve.
		super.visitLabel(label);
		if (computeStackMapFrames) {
			if (state == null || state.type == UNDEFINED) {
				throw RecompilerError.invalidState();
			}
			injectFrame(state.type, state.localsCount, state.locals, state.stackCount, state.stack);
		}
	}

	/**
	 * Example: compact [INTEGER, LONG, String] becomes [INTEGER, LONG, TOP, String] and returns 4.
	 * dstTypes must hold the expanded count.
	 */
	private static int readFrame(Object[] srcTypes, Object[] dstTypes, int srcCount) {// replace TOP by null, and add a TOP space after every LONG or DOUBLE
		int i = 0;
		for (int j = 0; j < srcCount; ++j) {
			Object type = srcTypes[j];
			if (type == Opcodes.TOP) {
				type = null;
			}
			dstTypes[i++] = type;
			if (type == Opcodes.LONG || type == Opcodes.DOUBLE) {
				dstTypes[i++] = Opcodes.TOP;
			}
		}
		return i;
	}

	//remove TOP after every LONG or DOUBLE, and replace null by TOP.
	private static int writeFrame(Object[] srcTypes, Object[] dstTypes, int srcCount) {
		// Example: [LONG, TOP, null] becomes [LONG, TOP] with count 2. [LONG, INTEGER] becomes
		// [TOP, INTEGER], because a long whose second slot was overwritten can no longer be used.
		int i = 0;
		Object previousType = null;
		for (int j = 0; j < srcCount; ++j) {
			Object type = srcTypes[j];
			if (previousType == Opcodes.LONG || previousType == Opcodes.DOUBLE) {
				if (type != Opcodes.TOP) {
					writeType(dstTypes, i - 1, Opcodes.TOP);
				} else {
					previousType = type;
					continue;
				}
			}
			if (type == null) {
				type = Opcodes.TOP;
			}
			writeType(dstTypes, i++, type);
			previousType = type;
		}
		return i;
	}

	/**
	 * A null array makes the write a no-op, so the caller still gets the count.
	 */
	private static void writeType(Object[] array, int i, Object value) {
		if (array != null) {
			array[i] = value;
		}
	}

	/**
	 * Allocates temporary variable that will be used only for the next injected byte code.
	 * 
	 * @return the index of the first temporary variable
	 */
	public int allocTempVariables(int count) {
		// Every call restarts at the same index, so successive injections reuse the same slots
		// while the range keeps the largest count. Example: maxLocals 5 with one fixed variable
		// gives nextFixedVariable 6, and allocTempVariables(2) returns 6, so getMaxLocals becomes
		// 8.
		char local = nextFixedVariable != 0 ? nextFixedVariable : maxLocals; // temporary variables follow the fixed ones
		checkAllocVariableRange(local, count);
		nextTempVariable = local;
		tempVariableRange = (char) Math.max(count, tempVariableRange);
		return local;
	}

	/**
	 * Allocates variables that will be used during the visit of all the instructions.
	 * The first called method allocates after the fixed variables of the method
	 */
	int allocFixedVariables(int count) {
		// Calls stack up: with maxLocals 5, allocFixedVariables(1) returns 5 and
		// allocFixedVariables(2) then returns 6, leaving nextFixedVariable at 8.
		if (currentOpcodeOffset >= 0)
			throw RecompilerError.invalidState();
		int local = nextFixedVariable != 0 ? nextFixedVariable : maxLocals;
		nextFixedVariable = checkAllocVariableRange(local, count);
		return local;
	}

	/**
	 * Returns the end of the new range and fails past 0xFFFF slots. The newly covered slots are
	 * nulled, so they read as unknown until something is stored.
	 */
	private char checkAllocVariableRange(int local, int count) {
		int sum = local + count;
		if (sum > 0xFFFF)
			throw RecompilerError.invalidState();

		if (computeStackMapFrames) {
			if (sum > nextLocals.length) {
				nextLocals = Arrays.copyOf(nextLocals, sum + SLOT_GROWTH_INCREMENT);
			}
			Arrays.fill(nextLocals, local, nextLocals.length, null);
		}
		return (char) sum;
	}

	/**
	 * Allocates temporary stack space that will be used only for the next injected byte code.
	 */
	public void allocTempStack(int tempStack) {
		// Only a larger request changes anything. Example: maxStack 65530 with a request of 10 is
		// clipped to 5, giving 0xFFFF in total.
		if (tempStack <= tempStackRange) {
			return;
		}
		int stackValues = maxStack + tempStack;
		if (stackValues > 0xFFFF) {
			tempStack = 0xFFFF - maxStack;
			stackValues = 0xFFFF;
		}
		if (computeStackMapFrames && stackValues > nextStack.length) {
			nextStack = Arrays.copyOf(nextStack, stackValues + SLOT_GROWTH_INCREMENT);
		}
		tempStackRange = (char) tempStack;
	}

	/**
	 * @return original maxStack plus temporary reserved stack size, clipped
	 *         to {@code 0xFFFF} stack slots
	 */
	public int getMaxStack() {
		// Adds the temporary reservation to the method's own maxStack; visitMaxs uses this as the
		// lower bound.
		int maxStack = this.maxStack + tempStackRange;
		if (maxStack > 0xFFFF) {
			maxStack = 0xFFFF;
		}
		return maxStack;
	}

	/**
	 * @return original maxLocals enlarged to account for temporary variables and
	 *         fixed additional variables; fails if that exceeds the
	 *         max number of local {@code 0xFFFF} slots
	 */
	public int getMaxLocals() {
		// don't do max/min computation nor error check if the additional temp variables are not used (or added)
		if (tempVariableRange == 0 && nextFixedVariable == 0) {
			return maxLocals;
		} else {
			int maxLocals = Math.max(this.maxLocals, Math.max(this.nextFixedVariable, this.nextTempVariable + this.tempVariableRange));
			if (maxLocals > 0xFFFF) { //fail fast if we cant set locals count
				throw RecompilerError.invalidState();
			}
			return maxLocals;
		}
	}

	boolean hasStackMapTableAttribute() {
		// Reports the current frame flag, which an error during tracking may already have cleared.
		return computeStackMapFrames;
	}

	/**
	 * Saves the type state of the current local variables and the current operand
	 * stack to the default {@link Frame} object.
	 * The frame is saved iff the {@link MethodInjector} is computing the stack map frames.
	 */
	public void saveFrame() {
		// The default frame is created once and overwritten by every later saveFrame() call.
		Frame frame = defaultSavedFrame;
		if (frame == null) {
			defaultSavedFrame = frame = new Frame();
		}
		saveFrame(frame);
	}

	/**
	 * Saves the type state of the current local variables and the current operand
	 * stack into the specified {@link Frame} object.
	 * The frame is saved iff the {@link MethodInjector} is computing the stack map frames.
	 * 
	 * @param state
	 *            the frame object to save the state to. If it is {@code null}, a new {@link Frame} object is created.
	 * @return the state object, or a new {@link Frame} object
	 */
	public Frame saveFrame(Frame state) {
		if (state == null) {
			state = new Frame();
		}
		// If frames are not computed, the state is returned untouched, so a new Frame keeps type 0
		// and null arrays.
		if (computeStackMapFrames) {
			Object[] locals = state.locals;
			// Existing arrays are reused when large enough; entries past the counts are left as
			// they were.
			if (locals == null || locals.length < nextLocals.length) {
				state.locals = locals = new Object[nextLocals.length];
			}
			Object[] stack = state.stack;
			if (stack == null || stack.length < nextStack.length) {
				state.stack = stack = new Object[nextStack.length];
			}
			// -1 is ASM's F_NEW, so a saved state is always a full, uncompressed frame.
			state.type = -1;
			// With fixed variables the saved locals always end right after them; otherwise they
			// end at the last tracked local.
			state.localsCount = writeFrame(nextLocals, locals, nextFixedVariable == 0 ? nextFreeLocal : nextFixedVariable);
			state.stackCount = writeFrame(nextStack, stack, nextFreeStack);
		}
		return state;
	}

	private void push(Object type) {
		//Write to next stack, but check for bad state
		int nSpaces = (type == Opcodes.LONG || type == Opcodes.DOUBLE) ? 2 : 1;
		// The overflow check counts the temporary stack reservation and throws a VerifyError,
		// which the compute methods catch and send to computeStackMapFramesError.
		int nextFreeStack = this.nextFreeStack + nSpaces;
		if (nextFreeStack > maxStack + tempStackRange) {
			throw new VerifyError("Operand stack overflow");
		}
		if (computeStackMapFrames) {
			this.nextFreeStack = (char) nextFreeStack;
			// A long or double takes its slot plus a TOP slot above it, matching the layout
			// readFrame produces.
			nextStack[nextFreeStack - nSpaces] = type;
			if (nSpaces == 2) {
				nextStack[nextFreeStack - 1] = Opcodes.TOP;
			}
		}
	}

	/**
	 * Returns the deepest of the removed slots. After pushing an array and an index, pop(2) yields
	 * the array type. A long on top answers pop(1) with TOP.
	 */
	private Object pop(int count) {
		if (computeStackMapFrames && count > 0) {
			int nextFreeStack = this.nextFreeStack - count;
			this.nextFreeStack = (char) nextFreeStack;
			return nextStack[nextFreeStack];
		}
		return null;
	}

	/**
	 * Depth 0 is the top slot; for a long or double on top it reads the TOP half.
	 */
	private Object peek(int depth) {
		if (computeStackMapFrames) {
			return nextStack[nextFreeStack - (depth + 1)];
		}
		return null;
	}

	/**
	 * A long or double local reads as its first slot's type, and push adds the TOP slot again.
	 */
	private void load(int var) {
		if (computeStackMapFrames) {
			push(nextLocals[var]);
		}
	}

	private void store(int var) {
		if (computeStackMapFrames) {
			// Example: after LCONST_0 the stack is [LONG, TOP]; the first pop gives TOP, so a
			// second pop gets LONG, which is then stored into two slots.
			Object type = pop(1);
			if (type == Opcodes.TOP) {
				type = pop(1);
			}
			store(var, type);
		}
	}

	/**
	 * nextFreeLocal is only raised, never lowered. The TOP for a wide value is written first, then
	 * the type goes into its first slot.
	 */
	private int store(int var, Object type) {//write to next locals, returns the number of slots used
		if (computeStackMapFrames) {
			int nSpaces = (type == Opcodes.LONG || type == Opcodes.DOUBLE) ? 2 : 1;
			int nextFreeLocal = var + nSpaces;
			if (nextFreeLocal > this.nextFreeLocal) {
				this.nextFreeLocal = (char) nextFreeLocal;
			}
			if (nSpaces == 2) {
				nextLocals[nextFreeLocal - 1] = Opcodes.TOP;
			}
			nextLocals[nextFreeLocal - nSpaces] = type;
			return nSpaces;
		}
		return 0;
	}

	/**
	 * A var of -1 switches storeDescriptor to pushing; varOrOffset is the descriptor offset where
	 * parsing starts, 0 for a field and just past ')' for a return type.
	 */
	private void pushDescriptor(String desc, int varOrOffset) {
		storeDescriptor(-1, desc, varOrOffset);
	}

	private int storeDescriptor(int var, String desc, int varOrOffset) {
		if (!computeStackMapFrames) {
			return -1;
		}
		do {
			char t = desc.charAt(varOrOffset);
			Object type;
			switch (t) {
				case '(' -> {
					++varOrOffset;
					continue;
				}
				// A void return type pushes nothing, and ')' ends an argument list.
				case ')', 'V' -> {
					return var;
				}
				case 'Z', 'C', 'B', 'S', 'I' -> type = Opcodes.INTEGER;
				case 'F' -> type = Opcodes.FLOAT;
				case 'J' -> type = Opcodes.LONG;
				case 'D' -> type = Opcodes.DOUBLE;
				case '[' -> {
					int i;
					for (i = varOrOffset + 1; desc.charAt(i) == '['; ++i) {
						// empty
					}
					// Array types keep their full descriptor: "[[I" ends at the first non-'['
					// character, while "[Ljava/lang/String;" runs up to and including the ';'.
					type = desc.charAt(i) == 'L' ? desc.substring(varOrOffset, (varOrOffset = desc.indexOf(';', i)) + 1) : desc.substring(varOrOffset, (varOrOffset = i) + 1);
				}
				case 'L' -> {
					++varOrOffset;
					// Object types become internal names without the L and ;, the form ASM frames
					// use.
					type = desc.substring(varOrOffset, varOrOffset = desc.indexOf(';', varOrOffset));
				}
				default -> throw RecompilerError.invalidState("bad descriptor '" + desc + "' at offset '" + varOrOffset + "'");
			}
			++varOrOffset;
			if (var < 0) {
				push(type);
			} else {
				var += store(var, type);
			}
		} while (varOrOffset < desc.length());
		return var;
	}

	private void computeStackMapFramesError(Throwable x) {
		// The log and stack trace appear only with the recompiler self-test enabled.
		if (BuiltInSelfTest.RECOMPILER.isEnabled()) {
			ConsoleLogger.getInstance().warning("error computing stack map frames for classfile '" + className + "' at method '" + methodName + methodDesc + "' at opcodeOffset: " + currentOpcodeOffset);
			x.printStackTrace();
		}
		// For version 50 classes, tracking is switched off for the rest of the method and visiting
		// goes on. For later versions it is switched off and the visit fails with a
		// RecompilerError.
		if (classVisitor.getClassReader().getMajorVersion() == Opcodes.V1_6) {
			this.computeStackMapFrames = false;
		} else {
			// The self-test failure is skipped for classes whose internal name starts with the
			// given prefix.
			if (BuiltInSelfTest.RECOMPILER.isEnabled() && !classVisitor.getClassName().startsWith("javasoft/")) {
				BuiltInSelfTest.RECOMPILER.fail(x, "MethodInjector error?  Injected vars/stack being visited incorrectly?");
			}
			this.computeStackMapFrames = false;
			throw RecompilerError.invalidState("error computing stack map frames for classfile '" + className + "' at method '" + methodName + methodDesc + "': " + x);
		}
	}

	@Override
	public void visitInsn(int opcode) {
		if (computeStackMapFrames) {
			computeInsn(opcode);
		}
		super.visitInsn(opcode);
	}

	/**
	 * Each case mirrors how the JVM changes the operand stack, counted in slots. Return and athrow
	 * leave the tracked state as it is, and the next visitFrame overwrites it.
	 */
	private void computeInsn(int opcode) {
		try {
			switch (opcode) {
				case Opcodes.NOP:
				case Opcodes.INEG:
				case Opcodes.LNEG:
				case Opcodes.FNEG:
				case Opcodes.DNEG:
				case Opcodes.I2B:
				case Opcodes.I2C:
				case Opcodes.I2S:
				case Opcodes.IRETURN:
				case Opcodes.LRETURN:
				case Opcodes.FRETURN:
				case Opcodes.DRETURN:
				case Opcodes.ARETURN:
				case Opcodes.RETURN:
				case Opcodes.ATHROW:
					break;
				case Opcodes.ACONST_NULL:
					push(Opcodes.NULL);
					break;
				case Opcodes.ICONST_M1:
				case Opcodes.ICONST_0:
				case Opcodes.ICONST_1:
				case Opcodes.ICONST_2:
				case Opcodes.ICONST_3:
				case Opcodes.ICONST_4:
				case Opcodes.ICONST_5:
					push(Opcodes.INTEGER);
					break;
				case Opcodes.LCONST_0:
				case Opcodes.LCONST_1:
					push(Opcodes.LONG);
					break;
				case Opcodes.FCONST_0:
				case Opcodes.FCONST_1:
				case Opcodes.FCONST_2:
					push(Opcodes.FLOAT);
					break;
				case Opcodes.DCONST_0:
				case Opcodes.DCONST_1:
					push(Opcodes.DOUBLE);
					break;
				case Opcodes.IALOAD:
				case Opcodes.BALOAD:
				case Opcodes.CALOAD:
				case Opcodes.SALOAD:
				case Opcodes.L2I:
				case Opcodes.D2I:
				case Opcodes.FCMPL:
				case Opcodes.FCMPG:
					// Both pop counts are 2 slots: array plus index, one long or double, or two
					// floats.
					pop(2);
					push(Opcodes.INTEGER);
					break;
				case Opcodes.LALOAD:
				case Opcodes.D2L:
					pop(2);
					push(Opcodes.LONG);
					break;
				case Opcodes.FALOAD:
				case Opcodes.L2F:
				case Opcodes.D2F:
					pop(2);
					push(Opcodes.FLOAT);
					break;
				case Opcodes.DALOAD:
				case Opcodes.L2D:
					pop(2);
					push(Opcodes.DOUBLE);
					break;
				case Opcodes.AALOAD:
					// Example: an array typed "[Ljava/lang/String;" yields "java/lang/String" by
					// parsing from offset 1, and "[[I" yields "[I". A non-string type such as
					// Opcodes.NULL is pushed back unchanged.
					Object descriptor = pop(2); //the array reference
					if (descriptor.getClass() == String.class) {
						pushDescriptor((String) descriptor, 1);
					} else {
						push(descriptor);
					}
					break;
				case Opcodes.IASTORE:
				case Opcodes.FASTORE:
				case Opcodes.AASTORE:
				case Opcodes.BASTORE:
				case Opcodes.CASTORE:
				case Opcodes.SASTORE:
					pop(3);
					break;
				case Opcodes.LASTORE:
				case Opcodes.DASTORE:
					// Array, index and a two-slot value make four slots.
					pop(4);
					break;
				// the remaining operand keeps its type
				case Opcodes.POP:
				case Opcodes.IADD:
				case Opcodes.FADD:
				case Opcodes.ISUB:
				case Opcodes.FSUB:
				case Opcodes.IMUL:
				case Opcodes.FMUL:
				case Opcodes.IDIV:
				case Opcodes.FDIV:
				case Opcodes.IREM:
				case Opcodes.FREM:
				case Opcodes.ISHL:
				case Opcodes.LSHL:
				case Opcodes.ISHR:
				case Opcodes.LSHR:
				case Opcodes.IUSHR:
				case Opcodes.LUSHR:
				case Opcodes.IAND:
				case Opcodes.IOR:
				case Opcodes.IXOR:
				case Opcodes.MONITORENTER:
				case Opcodes.MONITOREXIT:
					pop(1);
					break;
				case Opcodes.POP2:
				// Each of these removes one two-slot operand, or two single slots for POP2.
				case Opcodes.LADD:
				case Opcodes.DADD:
				case Opcodes.LSUB:
				case Opcodes.DSUB:
				case Opcodes.LMUL:
				case Opcodes.DMUL:
				case Opcodes.LDIV:
				case Opcodes.DDIV:
				case Opcodes.LREM:
				case Opcodes.DREM:
				case Opcodes.LAND:
				case Opcodes.LOR:
				case Opcodes.LXOR:
					pop(2);
					break;
				case Opcodes.DUP:
					push(peek(0));
					break;
				case Opcodes.DUP_X1:
					// Example: [a, b] with b on top becomes [b, a, b].
					Object type1 = pop(1);
					Object type2 = pop(1);
					push(type1);
					push(type2);
					push(type1);
					break;
				case Opcodes.DUP_X2:
					// If type2 is TOP, the value under the top one is a long or double, and
					// pushing type3 already restores its TOP. Example: [LONG, TOP, I] becomes [I,
					// LONG, TOP, I].
					type1 = pop(1);
					type2 = pop(1);
					Object type3 = pop(1);
					push(type1);
					push(type3);
					if (type2 != Opcodes.TOP)
						push(type2);
					push(type1);
					break;
				case Opcodes.DUP2:
					// For a wide value on top, peek(1) is its first slot and a single push copies
					// both halves. Otherwise the second peek(1) reads the original top again: [a,
					// b] becomes [a, b, a, b].
					type1 = peek(1);
					push(type1);
					if (type1 != Opcodes.LONG && type1 != Opcodes.DOUBLE)
						push(peek(1));
					break;
				case Opcodes.DUP2_X1:
					// A TOP in type1 means type2 is a long or double whose push brings back the
					// TOP. Example: [I, LONG, TOP] becomes [LONG, TOP, I, LONG, TOP].
					type1 = pop(1);
					type2 = pop(1);
					type3 = pop(1);
					push(type2);
					if (type1 != Opcodes.TOP)
						push(type1);
					push(type3);
					push(type2);
					if (type1 != Opcodes.TOP)
						push(type1);
					break;
				case Opcodes.DUP2_X2:
					// Same TOP rule as DUP2_X1, applied to both the copied pair and the pair
					// beneath it.
					type1 = pop(1);
					type2 = pop(1);
					type3 = pop(1);
					Object type4 = pop(1);
					push(type2);
					if (type1 != Opcodes.TOP)
						push(type1);
					push(type4);
					if (type3 != Opcodes.TOP)
						push(type3);
					push(type2);
					if (type1 != Opcodes.TOP)
						push(type1);
					break;
				case Opcodes.SWAP:
					// Only valid for single-slot values, so no TOP handling is needed.
					type1 = pop(1);
					type2 = pop(1);
					push(type1);
					push(type2);
					break;
				case Opcodes.I2L:
				case Opcodes.F2L:
					pop(1);
					push(Opcodes.LONG);
					break;
				case Opcodes.I2F:
					pop(1);
					push(Opcodes.FLOAT);
					break;
				case Opcodes.I2D:
				case Opcodes.F2D:
					pop(1);
					push(Opcodes.DOUBLE);
					break;
				case Opcodes.F2I:
				case Opcodes.ARRAYLENGTH:
					pop(1);
					push(Opcodes.INTEGER);
					break;
				case Opcodes.LCMP:
				case Opcodes.DCMPL:
				case Opcodes.DCMPG:
					// Two two-slot operands make four slots.
					pop(4);
					push(Opcodes.INTEGER);
					break;
				default:
					throw RecompilerError.invalidState("opcode:" + opcode);
			}
		} catch (Throwable e) {
			// Every failure, including an opcode not handled above, ends up here and switches
			// tracking off.
			computeStackMapFramesError(e);
		}
	}

	/**
	 * Types are tracked with the original opcode; then the push is narrowed: SIPUSH 100 becomes
	 * BIPUSH 100, while SIPUSH 200 stays. Both push an INTEGER, so the tracking is unaffected.
	 */
	@Override
	public void visitIntInsn(final int opcode, final int operand) {
		if (computeStackMapFrames) {
			computeIntInsn(opcode, operand);
		}
		//use the smallest push instruction that fits the operand
		int op = opcode;
		if (op == Opcodes.BIPUSH || op == Opcodes.SIPUSH) {
			if (operand >= Byte.MIN_VALUE && operand <= Byte.MAX_VALUE) {
				op = Opcodes.BIPUSH;
			} else if (operand >= Short.MIN_VALUE && operand <= Short.MAX_VALUE) {
				op = Opcodes.SIPUSH;
			}
		}
		super.visitIntInsn(op, operand);
	}

	private void computeIntInsn(final int opcode, final int operand) {
		try {
			if (opcode == Opcodes.NEWARRAY) {
				pop(1);//pop the length
				// The operand is a T_* code from 4 (T_BOOLEAN) to 11 (T_LONG); the table maps it
				// to the array descriptor.
				push(NEWARRAY_TYPES[operand]);
			} else {
				// BIPUSH or SIPUSH
				push(Opcodes.INTEGER);
			}
		} catch (Throwable x) {
			computeStackMapFramesError(x);
		}
	}

	/**
	 * Indexed directly by the T_* code, so indices 0 to 3 stay null.
	 */
	private static final String[] NEWARRAY_TYPES = new String[12];

	static {
		NEWARRAY_TYPES[Opcodes.T_BOOLEAN] = "[Z";
		NEWARRAY_TYPES[Opcodes.T_CHAR] = "[C";
		NEWARRAY_TYPES[Opcodes.T_FLOAT] = "[F";
		NEWARRAY_TYPES[Opcodes.T_DOUBLE] = "[D";
		NEWARRAY_TYPES[Opcodes.T_BYTE] = "[B";
		NEWARRAY_TYPES[Opcodes.T_SHORT] = "[S";
		NEWARRAY_TYPES[Opcodes.T_INT] = "[I";
		NEWARRAY_TYPES[Opcodes.T_LONG] = "[J";
	}

	@Override
	public void visitVarInsn(final int opcode, final int var) {
		// Only the method's own code passes through here, and it must stay below its declared
		// maxLocals.
		if (var >= maxLocals) {
			throw classVisitor.getClassReader().verifyError("Arguments can't fit into locals in class file " + className);
		}
		injectVarInsn(opcode, var);
	}

	public void injectVarInsn(int opcode, int var) {
		// Injected code may also use the fixed and temporary regions. Example: maxLocals 5, fixed
		// up to 6 and temporaries 6..7: var 7 is accepted and var 8 is rejected.
		if (var >= maxLocals && var >= Math.max(nextFixedVariable, nextTempVariable + tempVariableRange)) {
			throw RecompilerError.invalidState("var:" + var + " maxLocals:" + maxLocals);
		}
		if (computeStackMapFrames) {
			computeVarInsn(opcode, var);
		}
		super.visitVarInsn(opcode, var);
	}

	private void computeVarInsn(int opcode, int var) {
		try {
			// Relies on the opcode order: ILOAD to ALOAD (21..25) are loads and ISTORE to ASTORE
			// (54..58) are stores, so RET and anything higher changes nothing.
			if (opcode <= Opcodes.ALOAD) {
				load(var);
			} else if (opcode <= Opcodes.ASTORE) {
				store(var);
			}
		} catch (Throwable x) {
			computeStackMapFramesError(x);
		}
	}

	@Override
	public void visitTypeInsn(int opcode, String type) {
		if (computeStackMapFrames) {
			computeTypeInsn(opcode, type);
		}
		super.visitTypeInsn(opcode, type);
	}

	private void computeTypeInsn(int opcode, String type) {
		try {
			Object type2;
			// The NewLabel is visited at the NEW instruction and pushed as its uninitialized type.
			// Its identity lets computeMethodInsn find every copy, including those made by DUP.
			if (opcode == Opcodes.NEW) {
				NewLabel newLabel = new NewLabel(type);
				type2 = newLabel;
				super.visitLabel(newLabel);
			} else {
				type2 = type;
				// Removes the array length or the reference being checked.
				pop(1);
				if (opcode == Opcodes.ANEWARRAY) {
					// Example: "java/lang/String" becomes "[Ljava/lang/String;", and "[I" becomes
					// "[[I".
					String descriptor = type.charAt(0) == '[' ? "[" + type : "[L" + type + ';';
					type2 = descriptor;
				} else if (opcode == Opcodes.INSTANCEOF) {
					type2 = Opcodes.INTEGER;
				}
			}
			push(type2);
		} catch (Throwable x) {
			computeStackMapFramesError(x);
		}
	}

	@Override
	public void visitFieldInsn(int opcode, String owner, String name, String desc) {
		if (computeStackMapFrames) {
			computeFieldInsn(opcode, owner, name, desc);
		}
		super.visitFieldInsn(opcode, owner, name, desc);
	}

	private void computeFieldInsn(int opcode, String owner, String name, String desc) {
		try {
			char descr = desc.charAt(0);
			if (opcode == Opcodes.PUTSTATIC) {
				// A long or double value takes two slots; PUTFIELD also removes the object
				// reference below it.
				pop(descr == 'J' || descr == 'D' ? 2 : 1);
			} else if (opcode == Opcodes.PUTFIELD) {
				pop(descr == 'J' || descr == 'D' ? 3 : 2);
			} else {
				if (opcode == Opcodes.GETFIELD) {
					pop(1);//pop the instance reference
				}
				pushDescriptor(desc, 0);
			}
		} catch (Throwable x) {
			computeStackMapFramesError(x);
		}
	}

	@Override
	public void visitMethodInsn(final int opcode, final String owner, final String name, final String descriptor, final boolean isInterface) {
		if (computeStackMapFrames) {
			computeMethodInsn(opcode, owner, name, descriptor, isInterface);
		}
		super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
	}

	private void computeMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
		try {
			// ASM packs the argument size (counting an implicit receiver) above the 2-bit return
			// size. Example: "(IJ)V" has argument size 4, so an instance call pops 4 slots and a
			// static call pops 3.
			int nValues = Type.getArgumentsAndReturnSizes(descriptor) >> 2;
			if (opcode == Opcodes.INVOKESTATIC) {
				--nValues;
			} else if (opcode == Opcodes.INVOKESPECIAL && name.equals("<init>")) {
				// For a constructor call the receiver sits below all the argument slots.
				Object type = this.peek(nValues - 1);
				String descriptor2;
				if (type == Opcodes.UNINITIALIZED_THIS) {
					descriptor2 = this.className;
				} else if (type instanceof NewLabel) {
					descriptor2 = ((NewLabel) type).type;//the type of the matching NEW instruction
				} else {
					descriptor2 = owner;
				}
				//replace the UNINITIALIZED type with the constructed one
				for (int i = 0; i < nextStack.length; i++) {
					// Every slot holding the same uninitialized marker (compared by identity)
					// becomes the constructed type, so copies made by DUP, or kept in locals, are
					// initialized together.
					if (type == nextStack[i]) {
						nextStack[i] = descriptor2;
					}
				}
				for (int i = 0; i < nextLocals.length; i++) {
					if (type == nextLocals[i]) {
						nextLocals[i] = descriptor2;
					}
				}
			}
			// After the arguments are removed, the return type is pushed from just past ')'.
			pop(nValues);
			//push the return type
			pushDescriptor(descriptor, descriptor.lastIndexOf(')') + 1);
		} catch (Throwable x) {
			computeStackMapFramesError(x);
		}
	}

	@Override
	public void visitInvokeDynamicInsn(final String name, String descriptor, Handle bsm, final Object... bsmArgs) {
		if (computeStackMapFrames) {
			computeInvokeDynamicInsn(name, descriptor, bsm, bsmArgs);
		}
		super.visitInvokeDynamicInsn(name, descriptor, bsm, bsmArgs);
	}

	private void computeInvokeDynamicInsn(final String name, final String descriptor, final Handle bsm, final Object... constants) {
		try {
			int argCount = Type.getArgumentsAndReturnSizes(descriptor) >> 2;
			// There is no receiver, so the implicit-receiver slot is taken off first. Example:
			// "(Ljava/lang/String;)Ljava/lang/Runnable;" pops 1 slot and pushes
			// "java/lang/Runnable".
			pop(--argCount);
			pushDescriptor(descriptor, descriptor.lastIndexOf(')') + 1);
		} catch (Throwable x) {
			computeStackMapFramesError(x);
		}
	}

	@Override
	public void visitJumpInsn(int opcode, Label label) {
		if (computeStackMapFrames) {
			computeJumpInsn(opcode, label);
		}
		super.visitJumpInsn(opcode, label);
	}

	private void computeJumpInsn(int opcode, Label label) {
		try {
			// Relies on the opcode order: IFEQ to IFLE pop one int, IF_ICMPEQ to IF_ACMPNE pop two
			// values, and IFNULL and IFNONNULL pop one reference.
			if (opcode == Opcodes.IFNULL || opcode == Opcodes.IFNONNULL || opcode <= Opcodes.IFLE) {
				pop(1);
			} else if (opcode <= Opcodes.IF_ACMPNE) {
				pop(2);
			} else if (opcode == Opcodes.JSR) {
				// Subroutines cannot be described with stack map frames, so tracking fails here.
				throw RecompilerError.unsupportedOperation();
			}
			//GOTO leaves the stack unchanged
		} catch (Throwable x) {
			computeStackMapFramesError(x);
		}
	}

	@Override
	public void visitLdcInsn(Object constant) {
		if (computeStackMapFrames) {
			computeLdcInsn(constant);
		}
		// Small ints avoid a constant-pool entry. Example: 100 becomes BIPUSH, 1000 becomes
		// SIPUSH, and 40000 stays LDC; the tracked type is INTEGER either way.
		if (constant.getClass() == Integer.class) {
			int value = (Integer) constant;
			if (value >= -128 && value <= 127) {
				super.visitIntInsn(Opcodes.BIPUSH, value);
				return;
			} else if (value >= -32768 && value <= 32767) {
				super.visitIntInsn(Opcodes.SIPUSH, value);
				return;
			}
		}
		super.visitLdcInsn(constant);
	}

	private void computeLdcInsn(final Object constant) {
		try {
			// Any constant class not listed below, or a Type of a primitive sort, goes to the
			// error path.
			Class<?> cstType = constant.getClass();
			if (cstType == String.class) {
				push("java/lang/String");
			} else if (cstType == Integer.class) {
				push(Opcodes.INTEGER);
			} else if (cstType == Type.class) {
				int sort = ((Type) constant).getSort();
				if (sort == Type.OBJECT || sort == Type.ARRAY) {
					push("java/lang/Class");
				} else if (sort == Type.METHOD) {
					push("java/lang/invoke/MethodType");
				} else {
					throw RecompilerError.invalidState("sort:" + sort);
				}
			} else if (cstType == Handle.class) {
				push("java/lang/invoke/MethodHandle");
			} else if (cstType == Float.class) {
				push(Opcodes.FLOAT);
			} else if (cstType == Long.class) {
				push(Opcodes.LONG);
			} else if (cstType == Double.class) {
				push(Opcodes.DOUBLE);
			} else {
				throw RecompilerError.invalidState();
			}
		} catch (Throwable x) {
			computeStackMapFramesError(x);
		}
	}

	@Override
	public void visitTableSwitchInsn(final int min, final int max, final Label dflt, final Label... labels) {
		if (computeStackMapFrames) {
			computeTableSwitchInsn(min, max, dflt, labels);
		}
		super.visitTableSwitchInsn(min, max, dflt, labels);
	}

	private void computeTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
		try {
			// Both switch kinds remove only their int key; their targets get their types from
			// visitFrame.
			pop(1);//the search value
		} catch (Throwable x) {
			computeStackMapFramesError(x);
		}
	}

	@Override
	public void visitLookupSwitchInsn(final Label dflt, final int[] keys, final Label[] labels) {
		if (computeStackMapFrames) {
			computeLookupSwitchInsn(dflt, keys, labels);
		}
		super.visitLookupSwitchInsn(dflt, keys, labels);
	}

	private void computeLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
		try {
			pop(1);//the search value
		} catch (Throwable x) {
			computeStackMapFramesError(x);
		}
	}

	@Override
	public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
		if (computeStackMapFrames) {
			computeMultiANewArrayInsn(descriptor, numDimensions);
		}
		super.visitMultiANewArrayInsn(descriptor, numDimensions);
	}

	private void computeMultiANewArrayInsn(final String descriptor, final int numDimensions) {
		try {
			// Removes one int count per dimension and pushes the array type in the full descriptor
			// form used for other arrays.
			pop(numDimensions);
			push(descriptor);
		} catch (Throwable x) {
			computeStackMapFramesError(x);
		}
	}

	/**
	 * Stands for the uninitialized object from one NEW instruction; type is the class named by
	 * that NEW.
	 */
	private static final class NewLabel extends Label {
		final String type;

		NewLabel(final String type) {
			this.type = type;
		}
	}

	/**
	 * A type snapshot in ASM's compact form: TOP for unknown slots and one entry per long or
	 * double. The counts give the used length, since the reused arrays may be longer.
	 */
	public static final class Frame {
		public int type;
		public int localsCount;
		public Object[] locals;
		public int stackCount;
		public Object[] stack;

		@Override
		public String toString() {
			// Prints only the used part of each array, or "null" for an array that was never
			// filled.
			StringBuilder sb = new StringBuilder();
			sb.append('{');
			sb.append("locals=");
			if (locals != null)
				sb.append(Arrays.toString(Arrays.copyOf(locals, localsCount)));
			else
				sb.append("null");
			sb.append(", stack=");
			if (stack != null)
				sb.append(Arrays.toString(Arrays.copyOf(stack, stackCount)));
			else
				sb.append("null");
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * Initializes the Stack Map Frame type stack (state) to the specified type.
	 */
	public void initializeStackMapStackWithType(Frame state, String inputTypeName) {
		// Replaces only the saved operand stack, with exactly one value of the given type; the
		// locals are untouched. The state must already carry a stack array, as saveFrame provides.
		if (!computeStackMapFrames) {
			return;
		}
		if (state.stack.length < 1) {
			state.stack = new Object[1];
		}
		state.stack[0] = inputTypeName;
		state.stackCount = 1;
	}

	/**
	 * Injects an exception table entry into the underlying {@link MethodWriter}.
	 * It covers only injected code, so it stands ahead of the method's own entries:
	 * the JVM takes the first entry that matches.
	 */
	public void injectTryCatchBlock(Label start, Label end, Label handler, String type) {
		// Goes straight to the writer, skipping the deferral below, so these entries are
		// registered first.
		this.mv.visitTryCatchBlock(start, end, handler, type); // ASM's MethodWriter adds it to its exception table
	}

	@Override
	public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
		// The method's own entries are held back until visitMaxs, so any entry injected before
		// then comes ahead of them.
		tryCatchBlocks.add(() -> super.visitTryCatchBlock(start, end, handler, type));
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// The held-back entries are written once and the list is cleared, so the next method
		// starts with an empty list.
		tryCatchBlocks.forEach(Runnable::run);
		tryCatchBlocks.clear();
		// The declared limits are only raised, never lowered, to cover the fixed and temporary
		// reservations.
		int newMax = this.getMaxStack();
		if (maxStack < newMax) {
			maxStack = newMax;
		}
		newMax = this.getMaxLocals();
		if (maxLocals < newMax) {
			maxLocals = newMax;
		}
		super.visitMaxs(maxStack, maxLocals);
	}

	@Override
	public String toString() {
		// saveFrame(null) builds a fresh Frame, so printing leaves the default saved frame
		// untouched; without frame tracking the arrays print as null.
		var prefix = "{maxLocals=" + getMaxLocals() + "/maxStack=" + getMaxStack() + "}@";
		var frame = saveFrame(null);
		return prefix + frame.toString();
	}

}
