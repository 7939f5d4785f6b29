package valvirel.core.recompiler;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Iterator;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.metrics.HookTracer;
import valvirel.core.trampolines.ActionTrampoline;
import valvirel.core.trampolines.TagTrampoline;
import valvirel.core.utils.ClassNameMatcher;

/**
 * Responsible for injecting enter, exit and execute hooks into method bodies,
 * and for generating overriding methods for hooked methods that a class
 * inherits without declaring them.
 */

class MethodHookConsumer extends MethodConsumer implements Opcodes {
	/**
	 * Marks savedFirstVariable as unset; parameters are then read from their original slots.
	 */
	private static final int INVALID_LOCAL_VARIABLE = -1;
	
	private static final String
		TAG_TRAMPOLINE_DESCRIPTOR = "(Ljava/lang/Object;)Ljava/lang/Object;";
	
	static final FieldInjector TAG_FIELD = new FieldInjector(
			"tag", Object.class, ACC_PROTECTED);
	
	private final String injectedTagClass;
	private final int majorVersion; // class file version

	private MethodHookInfo hookInfo;
	private final ClassNameMatcher zombiedClassesMatcher;
	private int accessFlags;
	private String methodName, descriptor;
	/**
	 * Either INVALID_LOCAL_VARIABLE or 0, both meaning parameters are read in place, or the first
	 * of the fixed slots holding a copy of 'this' (if any) followed by the arguments.
	 */
	private int savedFirstVariable;
	private boolean injectedMethodHook;
	/**
	 * Execute hook of a constructor, held until the superclass <init> call has been visited.
	 */
	private ReturnHook constructorMethodHook;
	/**
	 * Every method visited so far. visitClassEnd uses it to tell declared methods from inherited
	 * ones.
	 */
	private MemberInfo listOfMethods;
	
	MethodHookConsumer(RecompilerClassVisitor cv, MethodHookInfo hookInfo,
			String injectedTagClass, ClassNameMatcher zombiedClassesMatcher) {
		super(cv);
		if (hookInfo == null || injectedTagClass == null) {
			RecompilerError.invalidState();
		}
		this.hookInfo = hookInfo;
		this.injectedTagClass = injectedTagClass;
		this.zombiedClassesMatcher = zombiedClassesMatcher;
		this.majorVersion = cv.getClassReader().getMajorVersion();
	}
	
	@Override
	public void visitClassEnd() {
		// Generate overriding methods for hooked methods that this
		// class inherits but doesn't declare itself.
		
		if (hookInfo != null) {
			// Interfaces cannot hold instance fields, and they cannot take the generated
			// overriding bodies.
			if (!Modifier.isInterface(getClassModifiers())) {
				// Inject the tag field into zombied classes.
				if (injectedTagClass.equals(getClassName())) {
					if (zombiedClassesMatcher.containsSlashName(getClassName())) {
						TAG_FIELD.injectField(getClassVisitor());
						TagAccessor.tagClass(injectedTagClass);
					}
				}
				
				Iterator enterHooks = hookInfo.enterHooks();
				Iterator executeHooks = hookInfo.executeHooks();
				if (!enterHooks.hasNext() && !executeHooks.hasNext()) {
					// There are no enter or execute hooks.
					// Don't bother to redefine inherited methods.
					return;
				}
				
				// Make a concatenated set of enter and execute hooks.
				HashSet methodsToImplement = new HashSet();
				while (enterHooks.hasNext()) {
					methodsToImplement.add(enterHooks.next());
				}
				while (executeHooks.hasNext()) {
					methodsToImplement.add(executeHooks.next());
				}
				
				// The HashSet drops a method hooked both ways only as far as MemberInfo's equals
				// and hashCode allow. The check on the execute hook below still keeps a second
				// override from being generated.
				Iterator i = methodsToImplement.iterator();
				while (i.hasNext()) {
					MemberInfo method = (MemberInfo)i.next();
					if (listOfMethods.getMember(method) == null) {
						// The method is not declared by this class.
						
						// Are we interested in overriding this method?
						ActionHook hook = hookInfo.onEnter(method, -1);
						if (hook != null && hook.isOverride()) {
							injectOverrideMethod(method, hook);
						}
						
						ReturnHook executeHook = hookInfo.onExecute(method, -1);
						// Skipped when the enter hook already produced an override, because a
						// class file cannot declare the same name and descriptor twice.
						if (executeHook != null && executeHook.isOverride()
								&& !(hook != null && hook.isOverride())) {
							injectOverrideMethod(method, executeHook);
						}
					}
				}
			}
		}
	}
	
	private void injectOverrideMethod(MemberInfo method, Hook hook) {
		if (!zombiedClassesMatcher.containsSlashName(getClassName())) {
			// Overrides are only generated for zombied classes.
			throw RecompilerError.invalidState("hook:" + hook);
		}
		
		String name = method.getName();
		String desc = method.getDescriptor();
		// Generated overrides are public and synthetic, whatever the inherited method's access.
		int access = Modifier.PUBLIC | ACC_SYNTHETIC;
		
		MethodVisitor mv = getClassWriter().visitMethod(
				access, name, desc, null, null);
		
		// Fill in the body of the implemented method.
		int defaultVariableCount = Type.getArgumentsAndReturnSizes(desc);
		// For "(IJ)D" this leaves 4: 'this', the int and the two-slot long.
		defaultVariableCount >>= 2; // ignore return type size
		getInjector().visitMethod(mv, access, name, desc,
				defaultVariableCount, defaultVariableCount);
		// Resets the per-method state and records the method, so the hooks treat it as a declared
		// instance method.
		consumeMethod(access, name, desc, null, null);
		
		// An execute hook replaces the whole body.
		if (!consumeCode()) {
			// Call super's method and return its value.
			getInjector().visitVarInsn(ALOAD, 0);
			
			// this.super(args...) return value
			injectLoadParams(hook);
			// INVOKESPECIAL on the superclass runs the inherited implementation instead of
			// dispatching back into this override.
			getInjector().visitMethodInsn(
					INVOKESPECIAL, getSuperclassName(), name, desc, false);
			injectReturn();
		}
		
		getInjector().visitMaxs(getInjector().getMaxStack(),
				getInjector().getMaxLocals());
		consumeEnd();
	}
	
	@Override
	public boolean consumeMethod(int access, String name,
			String desc, String signature, String[] exceptions) {
		super.consumeMethod(access, name, desc, signature, exceptions);
		
		// One consumer serves every method of the class, so all per-method state is reset here.
		accessFlags = access;
		methodName = name;
		descriptor = desc;
		savedFirstVariable = INVALID_LOCAL_VARIABLE;
		injectedMethodHook = false;
		constructorMethodHook = null;
		
		// Remember all of the member names while parsing methods.
		MemberInfo currentMember = new MemberInfo(methodName, descriptor);
		// Native or not, every method is recorded before the early returns below.
		listOfMethods = currentMember.setNextMember(listOfMethods);
		
		boolean isNative = ((access & ACC_NATIVE) != 0);
		if (isNative == false) {
			// Only native methods are handled here.
			return false;
		}
		
		if (hookInfo.onEnter(currentMember, access) != null
				|| hookInfo.onExit(currentMember, access) != null) {
			// Enter and exit hooks are not supported on native methods.
			throw RecompilerError.unsupportedOperation();
		}
		
		if (hookInfo.onExecute(currentMember, access) != null) {
			if (methodName.equals("<init>")) {
				return false;
			}
			
			// The execute hook supplies the body of the native method.
			return true;
		}
		
		// There is no execute hook on this method and we have nothing
		// else to do.  Quit.
		return false;
	}

	@Override
	public boolean consumeCode() {
		if (hookInfo == null) {
			// These hooks do not affect this class.
			return false;
		}
		
		MemberInfo currentMember = toMemberInfo(methodName, descriptor);
		ReturnHook executeHook = hookInfo.onExecute(
				currentMember, accessFlags);
		
		// If there is an exit hook then we must save all of the
		// arguments for later.
		if (hookInfo.onExit(currentMember, accessFlags) != null) {
			// The copies are taken at entry because the body may reassign parameter slots before a
			// return. The exit hook must see the values as passed in.
			injectSaveAllVariables();
		} else {
			if (executeHook != null) {
				if (methodName.equals("<init>")) {
					// The execute hook of a constructor is injected after
					// the call to super's <init>, see consumeMethodInsn,
					// so the arguments are saved first.
					injectSaveAllVariables();
				} else {
					// The arguments are read from their original slots.
					savedFirstVariable = 0;
				}
			}
		}

		// Enter hooks can implement methods (override is true) or
		// be used to tag objects.
		ActionHook enterHook = hookInfo.onEnter(currentMember, accessFlags);
		if (enterHook != null) {
			injectEnterHook(enterHook);
		}
		
		// Execute hooks replace the method body and return its value.
		if (executeHook != null) {
			if (!methodName.equals("<init>")) {
				// The line entry makes stack traces through the replacement body point at the
				// method's first source line.
				injectZeroInstructionLineNumber();
				injectMethodHook(executeHook);
				injectedMethodHook = true;
				return true;
			}
			
			// Defer injection of the hook until after the <init> of super().
			constructorMethodHook = executeHook;
		}
		
		return false;
	}
	
	private void injectZeroInstructionLineNumber() {
		ClassFileInfo classFileInfo = getClassFileInfo();
		int lineNumberAttributeIndex =
				classFileInfo.getLineNumberAttributeIndex(
						methodName, descriptor);
		if (lineNumberAttributeIndex >= 0) {
			// LineNumberTable layout: a 2-byte name index and a 4-byte length come first, so the
			// table length is at offset 6. The 4-byte entries (start_pc, line_number) begin at
			// offset 8, so entry i is at offset 8 + 4 * i.
			int lineNumberTableLength = classFileInfo.readShort(
					lineNumberAttributeIndex + 6);
			// MAX_VALUE means nothing was found. An empty table keeps it, and then no line entry
			// is emitted.
			int minimumInstructionStart = Integer.MAX_VALUE;
			int correspondingLineNumber = Integer.MAX_VALUE;
			for (int i = 0; i < lineNumberTableLength; ++i) {
				int lineNumberTableIndex =
						lineNumberAttributeIndex + 8 + (i * 4);
				int startPc = classFileInfo.readShort(lineNumberTableIndex);
				int lineNumber = classFileInfo.readShort(
						lineNumberTableIndex + 2);
				// Entries need not be sorted by start_pc, so the whole table is scanned for the
				// smallest.
				if (startPc >= 0 && startPc < minimumInstructionStart) {
					minimumInstructionStart = startPc;
					correspondingLineNumber = lineNumber;
				}
			}
			if (correspondingLineNumber != Integer.MAX_VALUE) {
				Label startLabel = new Label();
				
				// Insert a label that corresponds to the
				// bytecode before the start of the method body proper.
				getInjector().visitLabel(startLabel);

				// Inject a line number table entry for that label.
				getInjector().visitLineNumber(
						correspondingLineNumber, startLabel);
			}
		}
	}

	// Swallow the original instructions once the execute hook
	// has replaced the method body.
	@Override
	public boolean consumeInstructions() {
		return injectedMethodHook;
	}

	@Override
	public boolean consumeInsn(int opcode) {
		if (consumeInstructions()) {
			// no longer interested
			return true;
		}
		
		// Run the exit hook before each return.
		if (opcode >= IRETURN && opcode <= RETURN) {
			if (hookInfo != null) {
				MemberInfo currentMember = toMemberInfo(
						methodName, descriptor);
				ReturnHook hook = hookInfo.onExit(currentMember, accessFlags);
				if (hook == null) {
					// Just write instruction as usual.
					return false;
				}
				
				// Call the exit hook with the return value; the return
				// instruction itself is still written afterwards.
				injectExitHook(hook);
				
				// Returning false lets the original return opcode follow. It returns the exit
				// hook's cast result that is left on the stack.
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean consumeMethodInsn(int opcode, String owner,
			String name, String desc, boolean itf) {
		if (consumeInstructions()) {
			// no longer interested
			return true;
		}
		
		// In a constructor the original code runs up to and including the superclass <init> call.
		// Only the instructions after it are swallowed.
		if (constructorMethodHook != null) {
			if (opcode == INVOKESPECIAL
					&& methodName.equals("<init>")
					&& name.equals("<init>")
					&& owner.equals(getSuperclassName())) {
				// Inject the execute hook after having called <init>
				// on super().
				getInjector().visitMethodInsn(opcode, owner, name, desc, itf);
				injectMethodHook(constructorMethodHook);
				injectedMethodHook = true;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean consumeTryCatchBlock(Label start, Label end, Label handler,
			String type) {
		// Original handlers are dropped whenever the body is or will be replaced, so none can
		// refer to removed code.
		return constructorMethodHook != null || consumeInstructions();
	}

	@Override
	public boolean consumeEnd() {
		// Called when parsing of the method is complete.
		if (hookInfo == null) {
			// These hooks do not affect this class.
			return false;
		}
		
		if ((accessFlags & ACC_NATIVE) == 0) {
			// Only native methods get a body here.
			return false;
		}
		
		MemberInfo currentMember = toMemberInfo(methodName, descriptor);
		if (hookInfo.onExecute(currentMember, accessFlags) != null) {
			// The execute hook supplies the body, so the method is
			// no longer native.
			getClassWriter().resetAccessFlagsByAND(
					getInjector().getMethodWriter(), ~Modifier.NATIVE);
			// A native method has no instructions to visit, so this call produces its entire body.
			consumeCode();
			
			getInjector().visitMaxs(getInjector().getMaxStack(),
					getInjector().getMaxLocals());
		}
		
		return false;
	}
	
	private void injectExitHook(ReturnHook hook) {
		// Local variable and stack allocation.

		int stackCount = Type.getArgumentsAndReturnSizes(descriptor) >> 2;
		// For "(IJ)J" the argument part is 4 ('this', int, long), so 7 is requested.
		int retStackCount = stackCount + 3; // TAG, this, return value
		getInjector().allocTempStack(retStackCount);
		
		injectTagLoad();
		
		int localStart = 0;
		Type returnType = Type.getReturnType(descriptor);
		if (returnType.getSort() != Type.VOID) {
			// Move the tag below the return value, then store the
			// return value in a local variable.

			// The instruction to use depends on whether we have a
			// long or double.
			int dupOpcode;
			// The stack is [value, tag]. DUP_X1, or DUP_X2 for a two-slot value, followed by POP
			// leaves [tag, value].
			switch (returnType.getSort()) {
			case Type.LONG:
			case Type.DOUBLE:
				dupOpcode = DUP_X2;
				break;
			default:
				dupOpcode = DUP_X1;
				break;
			}
			getInjector().visitInsn(dupOpcode);
			getInjector().visitInsn(POP);
			// The return value is kept in a temporary local so it can be reloaded after 'this' and
			// the arguments.
			localStart = getInjector().allocTempVariables(
					returnType.getSize());
			int storeOpcode = returnType.getOpcode(ISTORE);
			getInjector().injectVarInsn(storeOpcode, localStart);
		}
		
		if (HookTracer.enabled) {
			injectExitHookTracerEnter(hook, localStart);
		}
		
		injectThisLoad();
		
		injectLoadParams(hook);
		if (returnType.getSort() != Type.VOID) {
			int loadOpcode = returnType.getOpcode(ILOAD);
			getInjector().injectVarInsn(loadOpcode, localStart);
		}

		injectInvokeHook(hook);
		injectCastForReturn(hook.getHookDescriptor());
	}
	
	private int injectInvokeHook(Hook hook) {
		Label startLabel = null;
		Label endLabel = null;
		Label handlerLabel = null;
		Label continueLabel = null;
		
		if (HookTracer.enabled) {
			// Setup a try catch block to trace any exceptions
			startLabel = new Label();
			endLabel = new Label();
			handlerLabel = new Label();
			continueLabel = new Label();
			// A null catch type covers every Throwable. The handler logs the exception and
			// rethrows it, so the hook's outcome is unchanged.
			getInjector().injectTryCatchBlock(
					startLabel,	endLabel, handlerLabel, null);
			getInjector().visitLabel(startLabel);
		}
		
		getInjector().visitMethodInsn(
				INVOKESTATIC,
				hook.getHookClassName().getSlashName(),
				hook.getHookMethod(),
				hook.getHookDescriptor(),
				false);

		int size = Type.getReturnType(hook.getHookDescriptor()).getSize();
		
		if (HookTracer.enabled) {
			// Capture frames for the handler and the continuation.
			MethodInjector.Frame branchFrame = getInjector().saveFrame(null);
			// Both frames are taken right after the hook call. The handler frame's stack is then
			// replaced, because a handler starts with only the exception on the stack.
			MethodInjector.Frame handlerFrame = getInjector().saveFrame(null);
			
			// The handler starts with the exception on the stack.
			handlerFrame.stackCount = 1;
			handlerFrame.stack = new Object[]{ "java/lang/Throwable" };
			
			getInjector().visitJumpInsn(GOTO, continueLabel);
			
			getInjector().visitLabel(endLabel);
			getInjector().visitSavedFrame(handlerFrame, handlerLabel);
			
			// Log the exception and rethrow it.
			getInjector().visitInsn(DUP);
			injectHookInfoSwapped(hook); // hooks class name and method info
			injectInvokeHookTracerException();
			
			getInjector().visitInsn(ATHROW);
			
			getInjector().visitSavedFrame(branchFrame, continueLabel);
			
			// Log the return value, or null for void methods.
			if (Type.getReturnType(descriptor).getSort() == Type.VOID) {
				getInjector().visitInsn(ACONST_NULL);
			} else {
				getInjector().visitInsn(DUP);
			}
			injectHookInfoSwapped(hook);
			injectInvokeHookTracerExit();
		}
		
		return size;
	}
	
	/**
	 * Turns [value] into [className, methodInfo, value], which matches the (String, String, value)
	 * parameters of the tracer calls.
	 */
	private void injectHookInfoSwapped(Hook hook) {
		getInjector().visitLdcInsn(hook.getHookClassName().getDotName());
		getInjector().visitInsn(SWAP);
		getInjector().visitLdcInsn(hook.getHookMethod()
				+ hook.getHookDescriptor());
		getInjector().visitInsn(SWAP);
	}
	
	private void injectInvokeHookTracerEnter() {
		getInjector().visitMethodInsn(
				INVOKESTATIC,
				"valvirel/core/trampolines/HookTracerTrampoline",
				"traceTrampolineEntry",
				"(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)V",
				false);
	}
	
	private void injectInvokeHookTracerExit() {
		getInjector().visitMethodInsn(
				INVOKESTATIC,
				"valvirel/core/trampolines/HookTracerTrampoline",
				"traceTrampolineExit",
				"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V",
				false);
	}
	
	private void injectInvokeHookTracerException() {
		getInjector().visitMethodInsn(
				INVOKESTATIC,
				"valvirel/core/trampolines/HookTracerTrampoline",
				"traceTrampolineException",
				"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Throwable;)V",
				false);
	}
	
	private void injectMethodHook(ReturnHook hook) {
		// Local variable allocation, including args.
		int stackCount = Type.getArgumentsAndReturnSizes(descriptor) >> 2; 
		int retStackCount = stackCount + 3; // TAG, this, return value
		getInjector().allocTempStack(retStackCount);
		
		if (HookTracer.enabled) {
			injectHookTracerEnter(hook);
		}
		
		injectTagLoad();
		injectThisLoad();
		
		injectLoadParams(hook);

		// The stack is now TAG, 'this', arguments
		injectInvokeHook(hook);

		// Do we need a cast?
		injectCastForReturn(hook.getHookDescriptor());
		
		injectReturn();
	}
	
	private void injectHookTracerEnter(Hook hook) {
		// Create arguments array for logging
		int stackCount = Type.getArgumentCount(descriptor); 
		// Peak stack: two strings, the array, its copy, an index, and a long or double before
		// boxing, which is 1+1+1+1+1+2 = 7.
		getInjector().allocTempStack(7);
		
		// new Object[args+2];
		getInjector().visitLdcInsn(hook.getHookClassName().getDotName());
		getInjector().visitLdcInsn(
				hook.getHookMethod() + hook.getHookDescriptor());
		getInjector().visitLdcInsn(stackCount + 2);
		getInjector().visitTypeInsn(ANEWARRAY, "java/lang/Object");
		
		// If the method is a constructor then the 'this' isn't safe.
		if (!methodName.equals("<init>")) {
			// [TAG, this, args...]
			getInjector().visitInsn(DUP); // X
			getInjector().visitInsn(ICONST_0);
			injectTagLoad();
			getInjector().visitInsn(AASTORE);
			
			getInjector().visitInsn(DUP); // X
			getInjector().visitInsn(ICONST_1);
			injectThisLoad();
			getInjector().visitInsn(AASTORE);
		}
		
		injectLoadParamsIntoArray(hook, 2);
		
		injectInvokeHookTracerEnter();
	}
	
	private void injectExitHookTracerEnter(ReturnHook hook, int localStart) {
		// Create arguments array for logging
		int stackCount = Type.getArgumentCount(descriptor); 
		Type returnType = Type.getReturnType(descriptor);
		boolean noReturn = returnType.getSize() == 0;
		getInjector().allocTempStack(7);
		
		// new Object[args+3];
		getInjector().visitLdcInsn(hook.getHookClassName().getDotName());
		getInjector().visitLdcInsn(
				hook.getHookMethod() + hook.getHookDescriptor());
		// Layout is [tag, this, retval, args...], or [tag, this, args...] for void. For example
		// "(IJ)J" gives an array of 5.
		getInjector().visitLdcInsn(stackCount + (noReturn ? 2 : 3));
		getInjector().visitTypeInsn(ANEWARRAY, "java/lang/Object");
		
		// [TAG, this, ...]
		getInjector().visitInsn(DUP); // X
		getInjector().visitInsn(ICONST_0);
		injectTagLoad();
		getInjector().visitInsn(AASTORE);
		
		getInjector().visitInsn(DUP); // X
		getInjector().visitInsn(ICONST_1);
		injectThisLoad();
		getInjector().visitInsn(AASTORE);
		
		if (!noReturn) {
			// [TAG, this, retval, ...]
			getInjector().visitInsn(DUP); // X
			getInjector().visitInsn(ICONST_2);
			getInjector().injectVarInsn(returnType.getOpcode(ILOAD),	
					localStart);
			injectBoxing(returnType);
			getInjector().visitInsn(AASTORE);
		}
		
		injectLoadParamsIntoArray(hook, noReturn ? 2 : 3);
		
		injectInvokeHookTracerEnter();
	}
	
	private void injectEnterHook(ActionHook hook) {
		// Number of local variables from args.
		int stackCount = Type.getArgumentsAndReturnSizes(descriptor) >> 2;
		// TAG, this, return value (could be 0)
		int retStackCount = stackCount + 3;
		getInjector().allocTempStack(retStackCount);

		if (HookTracer.enabled) {
			injectHookTracerEnter(hook);
		}
		
		if (methodName.equals("<init>")) {
			// 'this' is uninitialized in a constructor, so pass
			// null for both the tag and 'this'.
			getInjector().visitInsn(ACONST_NULL);
			getInjector().visitInsn(ACONST_NULL);
		} else {
			injectTagLoad();
			injectThisLoad();
		}
		
		injectLoadParams(hook);
		
		// The stack is now TAG, 'this', arguments.
		injectInvokeHook(hook);
		
		// Act on the action returned by the hook.
		injectEnterHookAction(hook);
	}
	
	/**
	 * Loads each argument from first plus its slot offset. With copies at base, an instance
	 * "(IJ)V" loads the int from base+1 and the long from base+2. Returns the argument slot count.
	 */
	private int injectLoadParams(Hook hook) {
		// Offset for first parameter.
		int first = savedFirstVariable;
		
		if (first == INVALID_LOCAL_VARIABLE) {
			// Start with the parameters.
			first = 0;
		}
		
		if ((accessFlags & ACC_STATIC) == 0) {
			// Skip 'this', it was loaded.
			first++;
		}
		
		int savedVariable = 0;
		Type[] args = Type.getArgumentTypes(descriptor);
		for (int i = 0; i < args.length; ++i) {
			int loadOpcode = args[i].getOpcode(ILOAD);
			getInjector().injectVarInsn(loadOpcode, savedVariable + first);
			savedVariable += args[i].getSize();			
		}
		
		return savedVariable;
	}
	
	private int injectLoadParamsIntoArray(Hook hook, int start) {
		// Offset for first parameter.
		int first = savedFirstVariable;
		
		if (first == INVALID_LOCAL_VARIABLE) {
			// Start with the parameters.
			first = 0;
		}
		
		if ((accessFlags & ACC_STATIC) == 0) {
			// Skip 'this', it was loaded.
			first++;
		}
		
		int savedVariable = 0;
		Type[] args = Type.getArgumentTypes(descriptor);
		for (int i = 0; i < args.length; ++i) {
			// argsArray[start++] = arg
			getInjector().visitInsn(DUP); // X
			getInjector().visitLdcInsn(start++);
			int loadOpcode = args[i].getOpcode(ILOAD);
			getInjector().injectVarInsn(loadOpcode, savedVariable + first);
			injectBoxing(args[i]);
			getInjector().visitInsn(AASTORE);
			
			savedVariable += args[i].getSize();
		}
		
		return savedVariable;
	}
	
	private void injectBoxing(Type type) {
		// ASM sorts BOOLEAN..DOUBLE are 1..8 in the order of this array. For example INT, sort 5,
		// selects index 4, "Integer". Arrays, objects and void are left unboxed.
		if (type.getSort() > Type.VOID && type.getSort() < Type.ARRAY) { // ASM's Type has no boxing method
			String boxingClass = "java/lang/" + new String[] { "Boolean", "Character", "Byte", "Short", "Integer", "Float", "Long", "Double" }[type.getSort() - 1];
			getInjector().visitMethodInsn(
					INVOKESTATIC,
					boxingClass,
					"valueOf",
					"(" + type.getDescriptor() + ")L" + boxingClass + ";",
					false);
		}
	}
	
	private void injectCastForReturn(String hookDescriptor) {
		Type returnType = Type.getReturnType(descriptor);
		Type hookType = Type.getReturnType(hookDescriptor);
		// Identical types need no cast.
		if (!returnType.equals(hookType)) {
			checkCompatibleTypes(returnType, hookType);
			getInjector().visitTypeInsn(
					CHECKCAST, returnType.getInternalName());
		}
	}
	
	/**
	 * Only a reference return paired with a hook return of any sort other than array is rejected.
	 * Other mismatches fall through to the CHECKCAST.
	 */
	private void checkCompatibleTypes(Type type1, Type type2) {
		if (type1.getSort() != type2.getSort()) {
			if (type1.getSort() == Type.OBJECT) {
				if (type2.getSort() != Type.ARRAY) {
					// Unexpected type mismatch between hook and method
					throw RecompilerError.unsupportedOperation();
				}
			}
		}
	}
	
	private void injectReturn() {
		Type returnType = Type.getReturnType(descriptor);
		int returnOpcode = returnType.getOpcode(IRETURN);
		getInjector().visitInsn(returnOpcode);
	}
	
	private void injectEnterHookAction(ActionHook hook) {
		// Test return value of the hook to decide if we should continue.
		getInjector().saveFrame();
		// Constructors get no early return, since returning before the superclass <init> call
		// fails verification.
		if (!methodName.equals("<init>")) {
			MethodInjector.Frame save = null;
			// Taken with the action on the stack, which is what jumpLabel sees once IFEQ has
			// popped the boolean.
			MethodInjector.Frame saved = getInjector().saveFrame(null);
			
			getInjector().allocTempStack(2);
			
			// Decide if we should return here.
			getInjector().visitInsn(DUP);
			getInjector().visitMethodInsn(
					INVOKESTATIC,
					ActionTrampoline.SLASH_NAME,
					"isReturn", "(Ljava/lang/Object;)Z", false);
			Label jumpLabel = new Label();
			// Jump if false/0.
			getInjector().visitJumpInsn(IFEQ, jumpLabel);
			
			injectReturnAction(hook);
			
			getInjector().visitSavedFrame(saved, jumpLabel);
		}
		// On the continuing path the action is discarded and the original body runs.
		getInjector().visitInsn(POP); // pop the action
	}
	
	private void injectReturnAction(ActionHook hook) {
		Type returnType = Type.getReturnType(descriptor);
		int size = returnType.getSize();
		// At this point the stack holds only the action.
		if (size == 0) {
			// Void methods do not have a return value.
			// Pop the action off of the stack and return.
			getInjector().visitInsn(POP); // pop Object
			getInjector().visitInsn(RETURN);
			return;
		}
		
		// Otherwise, get the return value from the action with a
		// trampoline method chosen by the type of the value.
		
		int stackSize = returnType.getSort();
		stackSize = (stackSize == Type.LONG || stackSize == Type.DOUBLE) ? 2 : 1;
		getInjector().allocTempStack(stackSize);
		
		String methodName, desc;
		
		switch (returnType.getSort()) {
		case Type.BOOLEAN:
			methodName = "returnBoolean";
			desc = "(Ljava/lang/Object;)Z";
			break;
		case Type.CHAR:
			methodName = "returnChar";
			desc = "(Ljava/lang/Object;)C";
			break;
		case Type.BYTE:
			methodName = "returnByte";
			desc = "(Ljava/lang/Object;)B";
			break;
		case Type.SHORT:
			methodName = "returnShort";
			desc = "(Ljava/lang/Object;)S";
			break;
		case Type.INT:
			methodName = "returnInt";
			desc = "(Ljava/lang/Object;)I";
			break;
		case Type.FLOAT:
			methodName = "returnFloat";
			desc = "(Ljava/lang/Object;)F";
			break;
		case Type.LONG:
			methodName = "returnLong";
			desc = "(Ljava/lang/Object;)J";
			break;
		case Type.DOUBLE:
			methodName = "returnDouble";
			desc = "(Ljava/lang/Object;)D";
			break;
		case Type.ARRAY:
		case Type.OBJECT:
			methodName = "returnObject";
			// returnObject yields Object, so injectCastForReturn adds a CHECKCAST to the method's
			// declared type. The primitive variants return the exact type and need none.
			desc = TAG_TRAMPOLINE_DESCRIPTOR;
			break;
		default:
			// Something is unknown about this return value type.
			throw RecompilerError.invalidState(
					"sort:" + returnType.getSort() + " hook:" + hook);
		}
		
		getInjector().visitMethodInsn(
				INVOKESTATIC, ActionTrampoline.SLASH_NAME,
				methodName, desc, false);

		// Do we need a cast?
		injectCastForReturn(desc);

		injectReturn();
	}
	
	private void injectSaveAllVariables() {
		// This must only be called once.
		if (savedFirstVariable != INVALID_LOCAL_VARIABLE) {
			throw RecompilerError.invalidState();
		}
		
		// Make sure stack size is not less than two.
		getInjector().allocTempStack(2);
		
		// Copy 'this' and all of the arguments into fixed variables.
		int variables = Type.getArgumentsAndReturnSizes(
				descriptor) >> 2;
		if ((accessFlags & ACC_STATIC) != 0) {
			// Static methods have no 'this' slot.
			--variables;
		}
		savedFirstVariable = getInjector().allocFixedVariables(
				variables);
		
		// Save 'this' first.
		int param = 0;
		int slot = savedFirstVariable;
		if ((accessFlags & ACC_STATIC) == 0) {
			getInjector().injectVarInsn(ALOAD, param);
			getInjector().injectVarInsn(ASTORE, slot);
			
			param++;
			slot++;
		}
		// Now save all of the parameters for this method.
		Type[] types = Type.getArgumentTypes(descriptor);
		for (int i = 0; i < types.length; ++i) {
			int loadOpcode = types[i].getOpcode(ILOAD);
			getInjector().injectVarInsn(loadOpcode, param);
			int storeOpcode = types[i].getOpcode(ISTORE);
			getInjector().injectVarInsn(storeOpcode, slot);
						
			int size = types[i].getSize();
			param += size;
			slot += size;
		}
	}
	
	private void injectThisLoad() {
		if ((accessFlags & ACC_STATIC) == 0) {
			int index = savedFirstVariable == INVALID_LOCAL_VARIABLE ?
					0 : savedFirstVariable;
			getInjector().injectVarInsn(ALOAD, index);
		} else {
			// Inject a fake 'this'.
			if (majorVersion >= 49) {
				// Class constants need class file version 49 or later.
				getInjector().visitLdcInsn(Type.getObjectType(getClassName()));
			} else {
				getInjector().visitInsn(ACONST_NULL);
			}
		}
	}
	
	private void injectTagLoad() {
		if ((accessFlags & ACC_STATIC) == 0) {
			if (zombiedClassesMatcher.containsSlashName(getClassName())) {
				// Load the tag field; if it is still null, ask
				// the tag trampoline for the tag of 'this'.
				injectThisLoad();
				getInjector().visitFieldInsn(
						GETFIELD, injectedTagClass, TAG_FIELD.getName(),
						TAG_FIELD.getDescriptor());
				// Saved with [tag] on the stack, which matches both the IFNONNULL branch and the
				// getTag fall-through at label.
				getInjector().saveFrame();
				// tag != null ? tag : TagTrampoline.getTag(this);
				getInjector().visitInsn(DUP);
				Label label = new Label();
				// tag, tag
				getInjector().visitJumpInsn(IFNONNULL, label);
				
				getInjector().visitInsn(POP);
				injectThisLoad();
				getInjector().visitMethodInsn(INVOKESTATIC,
						TagTrampoline.SLASH_NAME,
						"getTag",
						TAG_TRAMPOLINE_DESCRIPTOR, false);
				getInjector().visitSavedFrame(label);
			} else {
				getInjector().visitInsn(ACONST_NULL);
			}
		} else {
			getInjector().visitInsn(ACONST_NULL);
		}
	}
}
