/*
 * Rewrites bytecode so that each matching constructor call on the listed string types is followed
 * by a static StringConstructorTrampoline.init call. That call receives the newly built object and
 * the same constructor arguments. consumeMethodInsn filters by name, owner and descriptor, and
 * consumeConstructor then picks a path from the argument slot count. A single one-slot argument is
 * duplicated on the operand stack with DUP2. Longer argument lists are spilled to temporary locals
 * by popAllArgs and reloaded twice by pushAllArgs, once for the original constructor and once for
 * the trampoline. StringConstructorConsumerFactory uses the same type and descriptor tables to
 * decide whether a class needs rewriting.
 */
package valvirel.core.tainting;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.trampolines.StringConstructorTrampoline;

final class StringConstructorConsumer extends MethodConsumer implements Opcodes {

	/**
	 * Owners are compared by exact internal name with slashes, as they appear in method
	 * instructions.
	 */
	private static final String[] TYPES = {
		"java/lang/String", "java/lang/StringBuilder", "java/lang/StringBuffer", "java/lang/CharSequence"
	};

	/**
	 * Accepted for any owner in TYPES, so for example StringBuilder(String) and
	 * String(StringBuffer) both match.
	 */
	private static final String[] OBJECT_DESCRIPTORS = {
		"(Ljava/lang/String;)V",
		"(Ljava/lang/StringBuilder;)V",
		"(Ljava/lang/StringBuffer;)V",
		"(Ljava/lang/CharSequence;)V"
	};

	/**
	 * Accepted only when the owner is java/lang/String; every parameter in these descriptors takes
	 * one local slot.
	 */
	private static final String[] ARRAY_DESCRIPTORS = {
		"([C)V",
		"([CII)V",
		"([B)V",
		"([BB)V",
		"([BI)V",
		"([BII)V",
		"([BIII)V",
		"([BLjava/lang/String;)V",
		"([BLjava/nio/charset/Charset;)V",
		"([BIILjava/lang/String;)V",
		"([BIILjava/nio/charset/Charset;)V"
	};

	StringConstructorConsumer(RecompilerClassVisitor rcv) {
		super(rcv);
	}

	static boolean isTaintedType(final String owner) {
		for (final String s : TYPES) {
			if (owner.equals(s)) {
				return true;
			}
		}
		return false;
	}

	static boolean isTaintedDescriptor(final String owner, final String desc) {
		return isTaintedObjectDescriptor(owner, desc) ||
				isTaintedArrayDescriptor(owner, desc);
	}

	private static boolean isTaintedObjectDescriptor(final String owner, final String desc) {
		for (final String s : OBJECT_DESCRIPTORS) {
			if (desc.equals(s)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isTaintedArrayDescriptor(final String owner, final String desc) {
		if (owner.equals("java/lang/String")) {
			for (final String s : ARRAY_DESCRIPTORS) {
				if (desc.equals(s)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean consumeMethodInsn(final int opcode, final String owner, final String name, final String desc, final boolean isInterface) {
		// If this is a string constructor, {@link StringBuilder} constructor
		// or {@link StringBuffer} constructor, follow it with a call to the
		// matching init method of the string constructor trampoline
		if (name.equals("<init>") &&
				isTaintedType(owner) &&
				isTaintedDescriptor(owner, desc)) {
			// Both consume paths emit the original constructor call themselves, followed by the
			// trampoline call.
			return consumeConstructor(opcode, owner, name, desc, isInterface);
		}
		return false;
	}

	private boolean consumeConstructor(final int opcode, final String owner, final String name, final String desc, final boolean isInterface) {
		// The ASM call packs the argument size, counting the implicit receiver, above two bits of
		// return size, and shifting right by two keeps the argument part. Example:
		// (Ljava/lang/String;)V gives 2, and ([BII)V gives 4.
		final int eightBitWordCount = Type.getArgumentsAndReturnSizes(desc) >> 2;

		// A value of 2 means the receiver plus one one-slot argument, which is the shape the DUP2
		// path handles.
		if (eightBitWordCount == 2) {
			return consumeSingleArgConstructor(opcode, owner, name, desc, isInterface);
		}
		else {
			return consumeMultiArgConstructor(opcode, owner, name, desc, isInterface, eightBitWordCount);
		}
	}

	private boolean consumeMultiArgConstructor(final int opcode, final String owner, final String name, final String desc, final boolean isInterface, final int eightBitWordCount) {
		final Type[] paramTypes = Type.getArgumentTypes(desc);

		final int baseVar = popAllArgs(eightBitWordCount, paramTypes);

		pushAllArgs(paramTypes, baseVar);

		// Insert original string constructor
		getInjector().visitMethodInsn(opcode, owner, name, desc, isInterface);

		// The original constructor consumed the first copies, so the reference and arguments are
		// loaded again for the trampoline.
		pushAllArgs(paramTypes, baseVar);

		// Call the trampoline
		getInjector().visitMethodInsn(INVOKESTATIC, StringConstructorTrampoline.SLASH_NAME, "init", toTrampolineDescriptor(owner, desc), false);

		return true; // consumed
	}

	private int popAllArgs(final int eightBitWordCount, final Type[] paramTypes) {
		// Store all the args and the duplicated object ref in temp variables,
		// leaving the other uninitialized object ref on the stack
		int baseVar = getInjector().allocTempVariables(eightBitWordCount);

		for (int i = paramTypes.length - 1; i >= 0; i--) {
			final Type ty = paramTypes[i];

			// Stores run from the last parameter back, matching stack order, so the last argument
			// lands in the lowest slot. Example: for ([BII)V with base b, the two ints go to b and
			// b+1, byte[] to b+2, and the object reference to b+3, which is returned.
			getInjector().injectVarInsn(ty.getOpcode(ISTORE), baseVar);
			baseVar += ty.getSize();
		}
		getInjector().injectVarInsn(ASTORE, baseVar);

		return baseVar;
	}

	private void pushAllArgs(final Type[] paramTypes, int baseVar) {
		getInjector().injectVarInsn(ALOAD, baseVar);
		// Steps down from the reference's slot to the first parameter's slot, so values stored in
		// reverse are reloaded in declaration order.
		baseVar += -1;

		for (int i = 0; i < paramTypes.length; i++) {
			final Type ty = paramTypes[i];

			getInjector().injectVarInsn(ty.getOpcode(ILOAD), baseVar);
			baseVar -= ty.getSize();
		}
	}

	private boolean consumeSingleArgConstructor(final int opcode, final String owner, final String name, final String desc, final boolean isInterface) {
		// Reserves two extra operand stack slots for the DUP2 copies.
		getInjector().allocTempStack(2);

		// Copies the object reference and the single argument. The constructor consumes the
		// copies, leaving the originals as the trampoline's two arguments.
		getInjector().visitInsn(DUP2);

		getInjector().visitMethodInsn(opcode, owner, name, desc, isInterface);

		// Call the trampoline
		getInjector().visitMethodInsn(INVOKESTATIC, StringConstructorTrampoline.SLASH_NAME, "init", toTrampolineDescriptor(owner, desc), false);

		return true; // consumed
	}

	private static String toTrampolineDescriptor(final String owner, final String desc) {
		// Prepends the owner as the first parameter and keeps the rest. Example: java/lang/String
		// with ([CII)V becomes (Ljava/lang/String;[CII)V.
		return "(L" + owner + ';' + desc.substring(1, desc.length());
	}
}
