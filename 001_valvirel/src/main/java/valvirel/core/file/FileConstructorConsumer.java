/*
 * Rewrites bytecode so that each call to a listed FileInputStream, FileOutputStream or
 * RandomAccessFile constructor is preceded by a static trampoline call. The constructor arguments
 * on the operand stack are duplicated. The copies go to a trampoline method named after the owner
 * class, with slashes turned into underscores. The originals stay on the stack for the constructor
 * itself.
 */
package valvirel.core.file;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.utils.ClassSlashName;

final class FileConstructorConsumer extends MethodConsumer implements Opcodes {
	/**
	 * Each entry is "owner.<init>descriptor" in JVM internal form, and isTargetConstructor matches
	 * owner and descriptor against these by position.
	 */
	private static final String[] FILE_CONSTRUCTORS = new String[]{
			"java/io/FileInputStream.<init>(Ljava/lang/String;)V",
			"java/io/FileInputStream.<init>(Ljava/io/File;)V",
			"java/io/FileOutputStream.<init>(Ljava/lang/String;)V",
			"java/io/FileOutputStream.<init>(Ljava/lang/String;Z)V",
			"java/io/FileOutputStream.<init>(Ljava/io/File;)V",
			"java/io/FileOutputStream.<init>(Ljava/io/File;Z)V",
			"java/io/RandomAccessFile.<init>(Ljava/lang/String;Ljava/lang/String;)V",
			"java/io/RandomAccessFile.<init>(Ljava/io/File;Ljava/lang/String;)V"
	};

	private final ClassSlashName trampolineSlashName;

	FileConstructorConsumer(RecompilerClassVisitor classVisitor, ClassSlashName trampolineSlashName) {
		super(classVisitor);
		this.trampolineSlashName = trampolineSlashName;
	}

	/**
	 * A null descriptor skips the descriptor check, so any listed constructor of the owner counts.
	 */
	static boolean isTargetClass(final String owner) {
		return isTargetConstructor(owner, null);
	}

	static boolean isTargetConstructor(final String owner, final String methodDescriptor) {
		if ( owner == null ) {
			return false;
		}
		for ( String targetMethodCall : FILE_CONSTRUCTORS) {
			int ownerLength = owner.length();
			// The '.' check stops a bare prefix from matching: "java/io/File" begins
			// "java/io/FileInputStream", but the next character is 'I', so it is not a target.
			if (targetMethodCall.startsWith(owner) && targetMethodCall.charAt(ownerLength) == '.') {
				if ( methodDescriptor == null ) {
					return true;
				}
				// Skips owner, dot and "<init>": for java/io/FileInputStream, 23 + 1 + 6 = 30,
				// which is where "(Ljava/lang/String;)V" begins.
				int descriptorOffset = ownerLength + 1 + "<init>".length();
				if (targetMethodCall.regionMatches(descriptorOffset, methodDescriptor, 0, methodDescriptor.length())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean consumeMethodInsn(final int opcode, final String owner, final String name, final String methodDescriptor, final boolean itf) {
		if ("<init>".equals(name) && isTargetConstructor(owner,methodDescriptor)) {
			injectTrampolineBlock(owner, name, methodDescriptor);
		}
		return false;
	}

	private void injectTrampolineBlock(final String owner, final String name, final String methodDescriptor) {
		int argsAndReturnSizes = Type.getArgumentsAndReturnSizes(methodDescriptor);
		// ASM packs the argument size, which counts an implicit receiver slot, above the low two
		// bits. Dropping that slot leaves the constructor's own argument slots. For
		// (Ljava/lang/String;Z)V the packed value is 12, 12 >> 2 = 3, and 3 minus 1 gives 2, so
		// DUP2 copies both.
		int argsSize = (argsAndReturnSizes >> 2) - 1;

		getInjector().allocTempStack(argsSize);

		// duplicate the constructor arguments for the trampoline call
		if (argsSize == 1) {
			// One slot, a single String or File, needs only DUP.
			getInjector().visitInsn(DUP);
		} else if (argsSize == 2) {
			getInjector().visitInsn(DUP2);
		} else {
			BuiltInSelfTest.RECOMPILER.fail("not done yet");
		}

		// The trampoline uses the same void descriptor, so it consumes only the copies and leaves
		// the stack as the constructor expects.
		getInjector().visitMethodInsn(
				INVOKESTATIC,
				trampolineSlashName.slashName,
				owner.replace('/','_'),
				methodDescriptor,
				false
		);
	}
}
