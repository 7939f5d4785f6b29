/*
 * Rewrites calls and invokedynamic handles in a class being recompiled so that calls to hooked
 * methods go to static hook methods instead. For each call it asks the HookRegistry for the
 * owner's InvokeHookInfo; if onInvoke yields a hook for this member and calling class, it emits a
 * replacement sequence to the injector and returns true. Returning false leaves the instruction
 * untouched by this consumer. Instance calls first null-check a copy of the receiver, and super
 * calls keep the original call when the receiver is an instance of the current class. The hook's
 * result is cast back to the target's return type when the two differ.
 */
package valvirel.core.recompiler;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.trampolines.BootstrapTrampoline;

class InvokeHookConsumer extends MethodConsumer implements Opcodes
{
	// Detect by static method's owner, method's name & signature.
	//
	private static final String LAMBDAMETAFACTORY_OWNER = "java/lang/invoke/LambdaMetafactory";
	private static final String METAFACTORY_NAME = "metafactory";
	private static final String METAFACTORY_DESC =
			"(Ljava/lang/invoke/MethodHandles$Lookup;"
			+ "Ljava/lang/String;"
			+ "Ljava/lang/invoke/MethodType;"
			+ "Ljava/lang/invoke/MethodType;"
			+ "Ljava/lang/invoke/MethodHandle;"
			+ "Ljava/lang/invoke/MethodType;)"
			+ "Ljava/lang/invoke/CallSite;";
	/**
	 * Internal-name prefix of the project's own packages.
	 */
	private static final String VALVIREL_OWNER = "valvirel/";
	
	/**
	 * injectHandleHook returns the same instance when nothing applies, so reference comparison
	 * detects a change, and the instruction is re-emitted only if something changed. Modified
	 * handles are written back into bsmArgs in place.
	 */
	@Override
	public boolean consumeInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs)
	{
		boolean changed = false;

		Handle bsmHooked = injectHandleHook(bsm);
		if (bsm != bsmHooked)
		{
			bsm = bsmHooked;
			changed = true;
		}
		
		for (int i = 0; bsmArgs != null && i < bsmArgs.length; i++)
		{
			final Object arg = bsmArgs[i];
			if (arg instanceof Handle)
			{
				final Handle original = (Handle)arg;
				final Handle modified = injectHandleHook(original);
				if (original != modified)
				{
					bsmArgs[i] = modified;
					changed = true;
					// Checked against the possibly replaced bsm, so a hooked bootstrap handle no
					// longer counts as metafactory.
					if (needsTrappedDesc(bsm, i, original, modified))
					{
						desc = createTrappedDesc(desc, modified.getDesc());
					}
				}
			}
		}

		if (changed)
		{
			getInjector().visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
			return true;
		}
		return false;
	}
	
	/**
	 * Among metafactory's static arguments, index 1 is the implementation handle. Only a switch
	 * from a non-project owner to a static project hook makes the call site's descriptor follow
	 * the hook's parameter types.
	 */
	private static boolean needsTrappedDesc(Handle bsm, int index, Handle original, Handle modified)
	{
		// Only the implementation handle (2nd argument) of metafactory is checked.
		//
		if (isForMetafactory(bsm) && index == 1 && 
				modified.getTag() == Opcodes.H_INVOKESTATIC &&
				!original.getOwner().startsWith(VALVIREL_OWNER) &&
				modified.getOwner().startsWith(VALVIREL_OWNER))
		{
			return true;
		}
		return false;
	}
	
	private static String createTrappedDesc(String desc, String targetDesc)
	{
		final int endOffsetOfDesc = desc.indexOf(')');
		if (endOffsetOfDesc < 0) BuiltInSelfTest.RECOMPILER.failIfEnabled("invalid desc");

		if (targetDesc.regionMatches(0, desc, 0, endOffsetOfDesc)) return desc;

		// Take the leading argument types from the hook's descriptor.
		//
		final int argsSize = Type.getArgumentTypes(desc).length;
		final Type[] trappedArgs = Type.getMethodType(targetDesc).getArgumentTypes();
		
		final StringBuilder sb = new StringBuilder(desc.length() * 2);
		sb.append('(');
		for (int i = 0; i < argsSize; i++)
		{
			sb.append(trappedArgs[i].getDescriptor());
		}
		sb.append(desc, endOffsetOfDesc, desc.length());
		return sb.toString();
	}
	
	private static boolean isForMetafactory(Handle bsm)
	{
		if (bsm == null) return false;
		return bsm.getOwner().equals(LAMBDAMETAFACTORY_OWNER) &&
				bsm.getName().equals(METAFACTORY_NAME) &&
				bsm.getDesc().equals(METAFACTORY_DESC);
	}
	
	/**
	 * Looks up hooks by the handle's owner and the calling class. A handle of any kind becomes an
	 * H_INVOKESTATIC handle to the hook, so an instance method's receiver arrives as the hook's
	 * first parameter.
	 */
	private Handle injectHandleHook(Handle handle)
	{
		if (handle == null) return null;
		final InvokeHookInfo hooks = hookRegistry.getInvokeHook(handle.getOwner());
		if (hooks == null) return handle;
		
		InvokeHook hook = hooks.onInvoke(
				toMemberInfo(handle.getName(), handle.getDesc()),
				getClassName());
		if (hook == null) return handle;
		
		// Handles can only hook statically.
		//
		return new Handle(
				H_INVOKESTATIC,
				hook.getHookClassName().getSlashName(),
				hook.getHookMethod(),
				hook.getHookDescriptor(),
				false);
	}
	
	@Override
	public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf)
	{
		// Invokedynamic is handled by consumeInvokeDynamicInsn; calls to the method being
		// rewritten are never redirected.
		if (opcode == INVOKEDYNAMIC)
		{
			return false;
		}
		
		// Skip constructors...
		if (opcode == INVOKESPECIAL && name.equals("<init>")) return false;
		
		// Skip myself...
		if (getClassName().equals(owner) && methodName.equals(name) && methodDesc.equals(desc)) return false;
		
		final InvokeHookInfo hooks = hookRegistry.getInvokeHook(owner);
		if (hooks == null) return false;

		InvokeHook hook = hooks.onInvoke(toMemberInfo(name, desc), getClassName());
		if (hook == null) return false;
		
		// Calls within the hooked class itself are only hooked when the hook allows it.
		//
		if (hooks.getTargetClass().equals(getClassName()) && !hook.appliesToSelf())
		{
			return false;
		}
		
		// INVOKEINTERFACE reuses the virtual sequence; any other opcode is an invalid state.
		switch (opcode)
		{
		case INVOKEVIRTUAL:
			return injectInvokeVirtualHook(owner, name, desc, hook);
		case INVOKESPECIAL:
			return injectInvokeSpecialHook(owner, name, desc, hook);
		case INVOKESTATIC:
			return injectInvokeStaticHook(owner, name, desc, hook);
		case INVOKEINTERFACE:
			return injectInvokeInterfaceHook(owner, name, desc, hook);
		default:
			throw RecompilerError.invalidState("opcode:" + opcode);
		}
	}
	
	private boolean injectInvokeStaticHook(String owner, String name, String desc, InvokeHook hook)
	{
		// The arguments are already on the stack exactly as the call had them, so only the call
		// and the cast are needed.
		injectHookAndCast(hook, desc);
		return true;
	}
	
	private boolean injectInvokeInterfaceHook(String owner, String name, String desc, InvokeHook hook)
	{
		return injectInvokeVirtualHook(owner, name, desc, hook);
	}
	
	/**
	 * A copy of the receiver is pushed above the arguments and consumed by nullCheck, leaving the
	 * stack as it was for the hook call. The exclusions are prefix matches, so
	 * java/lang/StringBuilder is excluded too.
	 */
	private boolean injectInvokeVirtualHook(String owner, String name, String desc, InvokeHook hook)
	{
		if (!owner.startsWith("java/lang/String") && 
				!owner.startsWith("java/lang/CharSequence") &&
				!owner.startsWith("java/lang/Appendable"))
		{
			loadThisRef(desc);
			injectNullCheck();
		}
		
		injectHookAndCast(hook, desc);
		return true;
	}
	
	/**
	 * The descriptor (Ljava/lang/Object;)V pops one reference and pushes nothing.
	 */
	private void injectNullCheck()
	{
		getInjector().visitMethodInsn(
				INVOKESTATIC,
				BootstrapTrampoline.class.getName().replace('.', '/'),
				"nullCheck", "(Ljava/lang/Object;)V", false);
	}

	/**
	 * The two extra stack slots hold the receiver copy and its duplicate: nullCheck consumes one
	 * and INSTANCEOF the other. A result of 1 falls through to the original INVOKESPECIAL; a
	 * result of 0 makes IFEQ jump to l1, where the hook runs. Both branches rejoin at l2.
	 */
	private boolean injectInvokeSpecialHook(String owner, String name, String desc, InvokeHook hook)
	{
		getInjector().allocTempStack(2);
		loadThisRef(desc);
		getInjector().visitInsn(DUP);
		injectNullCheck();
		getInjector().visitTypeInsn(INSTANCEOF, getClassName());
		
		final Label l1 = new Label();
		getInjector().visitJumpInsn(IFEQ, l1);
		{
			getInjector().saveFrame();
			getInjector().visitMethodInsn(INVOKESPECIAL, owner, name, desc, false);
			final Label l2 = new Label();
			getInjector().visitJumpInsn(GOTO, l2);
			
			getInjector().visitSavedFrame(l1);
			
			injectHookAndCast(hook, desc);
			
			getInjector().saveFrame();
			getInjector().visitSavedFrame(l2);
		}
		return true;
	}

	/**
	 * Pushes a copy of the receiver above the call's arguments without disturbing them. With no
	 * arguments, DUP does it. With one single-slot argument, [r, a] becomes [r, a, r, a] after
	 * DUP2 and [r, a, r] after POP. Otherwise the arguments are spilled to temporary locals.
	 */
	private void loadThisRef(String desc)
	{
		final Type[] args = Type.getArgumentTypes(desc);
		
		if (args.length == 0)
		{
			getInjector().allocTempStack(1);
			getInjector().visitInsn(DUP);
			return;
		}
		
		final int argType = args[0].getSort();

		if (args.length == 1 && argType != Type.LONG && argType != Type.DOUBLE)
		{
			getInjector().allocTempStack(2);
			getInjector().visitInsn(DUP2);
			getInjector().visitInsn(POP);
		}
		else
		{
			final int size = Type.getArgumentsAndReturnSizes(desc) >> 2;
			int index = getInjector().allocTempVariables(size + 1) /* + this var */;
			for (int i = args.length-1; i >= 0; i--)
			{
				final Type t = args[i];
				final int opcode = t.getOpcode(ISTORE);
				getInjector().injectVarInsn(opcode, index);
				index += t.getSize();
			}
			
			int last = index;
			getInjector().visitInsn(DUP);
			getInjector().injectVarInsn(ASTORE, last);

			last--;
			for (final Type t : args)
			{
				// A two-slot value is addressed by its lower slot, so last steps down once more
				// before loading it.
				if (t.getSize() == 2)
				{
					last--;
				}
				final int opcode = t.getOpcode(ILOAD);
				getInjector().injectVarInsn(opcode, last);
				last--;
			}
			getInjector().allocTempStack(1);
			getInjector().injectVarInsn(ALOAD, index);
		}
	}
	
	/**
	 * Calls the hook, then fits its result to the original call's return type. Identical return
	 * descriptors need nothing, reference or array results get a CHECKCAST, and any other mismatch
	 * is an invalid state.
	 */
	private void injectHookAndCast(InvokeHook hook, String targetDesc)
	{
		final String hookDesc = hook.getHookDescriptor();
		getInjector().visitMethodInsn(
				INVOKESTATIC, 
				hook.getHookClassName().getSlashName(),
				hook.getHookMethod(),
				hookDesc,
				false);
		
		// No cast needed when the return types already match.
		//
		final int d1 = hookDesc.lastIndexOf(')') + 1;
		final int d2 = targetDesc.lastIndexOf(')') + 1;
		if (targetDesc.regionMatches(d2, hookDesc, d1, hookDesc.length() - d1))
		{
			return;
		}
		
		final int s1 = Type.getReturnType(hookDesc).getSort();
		final int s2 = Type.getReturnType(targetDesc).getSort();
		
		if ((s2 == Type.OBJECT && s1 == Type.OBJECT) ||
			(s2 == Type.ARRAY  && s1 == Type.ARRAY) ||
			(s2 == Type.ARRAY  && s1 == Type.OBJECT))
		{
			// Object and array types:
			//		target descriptor is "XYZ;" or "[???;".
			//		hook descriptor is "XYZ;" or "[???;".
			//
			int startIndex = d2;
			int endIndex = targetDesc.length();
			if (targetDesc.charAt(startIndex) == 'L')
			{
				startIndex++;
				endIndex--;
			}
			getInjector().visitTypeInsn(CHECKCAST, targetDesc.substring(startIndex, endIndex));
			return;
		}
		
		throw RecompilerError.invalidState(
				"target desc is '" + targetDesc + "' but hook desc is '" + hookDesc +
				"', targetSort is '" + s2 + "', hookSort is '" + s1 + "'");
	}
	
	InvokeHookConsumer(RecompilerClassVisitor cw, HookRegistry hooks)
	{
		super(cw);
		hookRegistry = hooks;
	}
	
	private final HookRegistry hookRegistry;
}
