/*
 * Instruments classes so that thrown and caught exceptions are reported to TraceExceptions.
 * initialize does nothing unless configure has already enabled tracing. It installs the trampoline
 * implementation, registers a retransform-capable transformer, and can retransform classes that
 * are already loaded. ClassVisitorImpl wraps every method in MethodVisitorImpl, which adds a
 * traceThrow call before each athrow and a traceCatch call at the start of each catch handler,
 * using a CatchBlock list to find handler labels. A class's bytes are replaced only when at least
 * one call was inserted.
 */
package valvirel.core.env;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.MessagesWhitelabel;
import valvirel.core.recompiler.RecompilerClassWriter;
import valvirel.core.trampolines.TraceExceptionsTrampoline;
import valvirel.core.utils.ClassMatcher;

public final class TraceExceptionsTransformer implements ClassFileTransformer, Opcodes {

	public static void initialize(Instrumentation instrumentation) {
		// The initialized flag turns repeated calls into no-ops once the transformer has been
		// registered.
		if (!TraceExceptions.enabled() || initialized) return;
		initialized = true;

		// Install the trampoline implementation before the transformer is registered
		new TraceExceptionsTrampolineImpl();

		// Boolean.getBoolean is true only when the system property exists and equals true,
		// ignoring case.
		boolean reTransform = Boolean.getBoolean("valvirel.core.env.TraceExceptions.redefine");

		// The second argument makes the transformer retransform-capable, which retransformClasses
		// below requires.
		instrumentation.addTransformer(new TraceExceptionsTransformer(), true);

		if (reTransform) {
			try {
				final Class[] untidy = instrumentation.getAllLoadedClasses();
				int n = 0;
				// The array is compacted in place, with each kept class moved to index n. With 5
				// loaded classes of which 2 are excluded, the first 3 slots hold the kept ones and
				// n ends at 3.
				for (int i = 0; i < untidy.length; ++i) {
					Class candidate = untidy[i];
					if (!DONT_TRANSFORM.contains(candidate) && !candidate.isPrimitive() && !candidate.isArray() && instrumentation.isModifiableClass(candidate)) {
						untidy[n++] = candidate;
					}
				}
				final Class[] tidy;
				// An exact-size copy is made only when something was dropped, because
				// retransformClasses processes every element it is given.
				if (n < untidy.length) {
					tidy = new Class[n];
					System.arraycopy(untidy, 0, tidy, 0, n);
				} else {
					tidy = untidy;
				}

				instrumentation.retransformClasses(tidy);
			} catch (Throwable t) {
				// Any failure during filtering or retransformation surfaces as an InternalError
				// carrying the original cause.
				InternalError ie = new InternalError();
				ie.initCause(t);
				throw ie;
			}
		}
	}

	private static final String[] PRELOAD_CLASS_LIST = {
			"java.lang.Long",
	};
	static {
		try {
			for (String n : PRELOAD_CLASS_LIST) {
				Class<?> c = Class.forName(n, true, null);
				for (Class<?> s : c.getDeclaredClasses()) {
					Class.forName(s.getName(), true, null);
				}
			}
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e.toString());
		}
	}

	private static boolean initialized;

	/**
	 * These are the classes the tracing path itself runs through; they are left out of the
	 * retransform list and skipped when redefined.
	 */
	private static final ClassMatcher DONT_TRANSFORM = new ClassMatcher(
			Object.class,
			Class.class,
			Throwable.class,
			TraceExceptions.class,
			TraceExceptionsTrampoline.class,
			TraceExceptionsTransformer.class,
			TraceExceptionsTrampolineImpl.class,
			ClassVisitorImpl.class,
			MethodVisitorImpl.class,
			CatchBlock.class
	);

	@Override
	public byte[] transform(
			ClassLoader loader, String className,
			Class classBeingRedefined,
			ProtectionDomain pd, byte[] buffer)
			throws IllegalClassFormatException {
		/*
		 * Skip the classes the tracing itself relies on
		 * to prevent recursion.
		 */
		if (DONT_TRANSFORM.contains(classBeingRedefined)) return null;

		try {
			final ClassReader classReader = new ClassReader(buffer);

			// className may be null; take it from the class file then.
			if (className == null) {
				className = classReader.getClassName();
			}
			final ClassWriter classWriter = new RecompilerClassWriter(classReader);

			final ClassVisitorImpl cv = new ClassVisitorImpl(classWriter);

			classReader.accept(cv, ClassReader.EXPAND_FRAMES);
			// A null return keeps the original bytes, so a class with no athrow and no catch
			// handler is not rewritten.
			if (!cv.modified) return null;

			return classWriter.toByteArray();
		} catch (Throwable t) {
			System.err.println(MessagesWhitelabel.AGENT_NAME + " error (TraceExceptions): transform failed for '" + className + "'");
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Implements the trampoline which calls us with full class implementations (w/o mock)
	 */
	static final class TraceExceptionsTrampolineImpl extends TraceExceptionsTrampoline {

		@Override
		protected void traceCatchImpl(Throwable t, String className) {
			TraceExceptions.traceCatch(t, className);
		}

		@Override
		protected void traceThrowImpl(Throwable t, String className) {
			TraceExceptions.traceThrow(t, className);
		}
	}

	@SuppressWarnings("synthetic-access")
	static final class ClassVisitorImpl extends ClassVisitor {

		int majorVersion;
		String className;
		boolean modified;

		ClassVisitorImpl(ClassWriter classWriter) {
			super(ASM9, classWriter);
		}

		@Override
		public void visit(
				int version, int access, String name,
				String signature, String superName,
				String[] interfaces) {
			// ASM packs the minor version into the high 16 bits and the major version into the low
			// 16, so the char cast keeps the major: 0xFFFF0000 | 65 yields 65.
			majorVersion = (char) version;
			className = name;
			super.visit(version, access, name, signature, superName, interfaces);
		}

		@Override
		public MethodVisitor visitMethod(
				int access, String name, String descriptor, String signature,
				String[] exceptions) {
			return new MethodVisitorImpl(this, super.visitMethod(access, name, descriptor, signature, exceptions));
		}
	}

	static final class MethodVisitorImpl extends MethodVisitor {
		private final ClassVisitorImpl cv;

		MethodVisitorImpl(ClassVisitorImpl cv, MethodVisitor mv) {
			super(ASM9, mv);
			this.cv = cv;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void visitLocalVariable(
				final String name,
				final String descr,
				final String signature,
				final Label start,
				final Label end,
				final int index) {
			/*
			 * Skip the local variable table, it is not updated
			 * for the injected catch hooks.
			 */
		}

		/**
		 * This list is filled by visitTryCatchBlock, which ClassReader calls before visiting the
		 * method's instructions, so visitLabel can recognise a handler label when it reaches it.
		 */
		private CatchBlock catchBlockChain;
		/**
		 * This is a handler whose label has been seen in a version 51+ class; it waits for the
		 * stack map frame that follows the label.
		 */
		private CatchBlock pendingCatchBlockForFrame;

		@Override
		public void visitFrame(
				int type, int nLocal, Object[] local,
				int nStack, Object[] stack) {
			// The frame is emitted first, so it keeps describing the handler entry, where the only
			// stack element is the caught exception, and the hook follows it.
			super.visitFrame(type, nLocal, local, nStack, stack);
			if (pendingCatchBlockForFrame != null) {
				injectCatchHook(pendingCatchBlockForFrame, (String) stack[0]);
				pendingCatchBlockForFrame = null;
			}
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void visitInsn(final int opc) {
			if (opc == ATHROW) {
				cv.modified = true;
				// Before athrow the stack ends with the exception. DUP and the class name push two
				// more values, traceThrow pops both, and the original exception is left for
				// athrow.
				addStack = Math.max(2, addStack);
				super.visitInsn(DUP);
				super.visitLdcInsn(cv.className.replace('/', '.'));
				super.visitMethodInsn(INVOKESTATIC,
						"valvirel.core.trampolines.TraceExceptionsTrampoline".replace('.', '/'),
						"traceThrow",
						"(Ljava/lang/Throwable;"
								+ "Ljava/lang/String;"
								+ ")V",
						false);
			}
			super.visitInsn(opc);
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void visitLabel(Label label) {
			super.visitLabel(label);
			if (catchBlockChain == null) return;
			final CatchBlock catchBlock = catchBlockChain.getCatchBlockFor(label);
			if (catchBlock == null) return;

			int major = cv.majorVersion;
			// Class files of version 51 and later carry stack map frames, so the hook waits for
			// the frame ASM reports after the label; older class files get the hook directly after
			// the label.
			if (major >= 51/*Java 7*/) {
				pendingCatchBlockForFrame = catchBlock;
			} else {
				injectCatchHook(catchBlock, null);
			}
		}

		@SuppressWarnings("synthetic-access")
		private void injectCatchHook(CatchBlock block, String exceptionType) {
			cv.modified = true;
			// Three extra slots are reserved for the exception, its duplicate and the class name.
			// addStack keeps only the largest need of any inserted sequence and is added once in
			// visitMaxs.
			addStack = Math.max(3, addStack);
			super.visitInsn(DUP);
			super.visitLdcInsn(cv.className.replace('/', '.'));
			super.visitMethodInsn(INVOKESTATIC,
					"valvirel.core.trampolines.TraceExceptionsTrampoline".replace('.', '/'),
					"traceCatch",
					"(Ljava/lang/Throwable;"
							+ "Ljava/lang/String;"
							+ ")V",
					false);
		}

		@Override
		public void visitTryCatchBlock(
				Label start, Label end, Label handler,
				String exceptionType) {
			super.visitTryCatchBlock(start, end, handler, exceptionType);
			if (catchBlockChain == null) {
				catchBlockChain = new CatchBlock(null);
			}
			// Try-catch entries that share a handler label are merged into one CatchBlock, so each
			// handler gets a single hook.
			catchBlockChain.addToCatchBlock(handler, exceptionType);
		}

		private int addStack;

		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			super.visitMaxs(maxStack + addStack, maxLocals);
		}
	}

	@SuppressWarnings("unused")
	static final class CatchBlock {
		private static final int TYPES_SIZE_INCREMENT = 4;
		CatchBlock nextBlock;
		Label label;
		int typesCount;
		Object types/*String or String[]*/;

		private CatchBlock(CatchBlock nextBlock) {
			this.nextBlock = nextBlock;
		}

		public int getTypeCount() {
			return typesCount;
		}

		CatchBlock getCatchBlockFor(Label label) {
			CatchBlock block = this;
			while (block != null) {
				if (block.label == label) return block;
				block = block.nextBlock;
			}
			return null;
		}

		CatchBlock addToCatchBlock(Label label, String exceptionType) {
			CatchBlock c = this;
			do {
				if (c.matchLabel(label)) {
					return c.addCatchType(exceptionType);
				}
				c = c.nextBlock;
			} while (c != null);
			// When no block matches the label, a new block is inserted right after this head
			// rather than at the tail, and the recursive call claims it through matchLabel.
			// Handlers A, B and C therefore end up ordered A, C, B.
			this.nextBlock = new CatchBlock(nextBlock);
			return this.nextBlock.addToCatchBlock(label, exceptionType);
		}

		private boolean matchLabel(Label label) {
			// Only a block whose label is still null adopts the label it is asked about; that is
			// either the fresh head or a newly inserted block.
			if (this.label == null) {
				this.label = label;
			}
			return this.label == label;
		}

		/**
		 * Adds a new catch type.
		 * <p>
		 * A single type is stored directly as a String to avoid wasting memory; further types
		 * are collected in a growable String array.
		 * <p>
		 * A second catch type equal to the single stored type is ignored.
		 */
		private CatchBlock addCatchType(String exceptionType) {
			// A null type, which marks finally and catch-all handlers, is recorded as
			// java/lang/Throwable.
			String exceptionClassName = exceptionType != null ? exceptionType : "java/lang/Throwable";
			typesCount++;
			if (!(types instanceof String[])) {
				if (typesCount == 1) {
					types = exceptionClassName;
					return this;
				}
				if (exceptionClassName.equals(types)) {
					typesCount = 1;
					return this;
				}
				String[] typeArray = new String[TYPES_SIZE_INCREMENT];
				typeArray[0] = (String) types;
				typeArray[1] = exceptionClassName;
				types = typeArray;
				return this;
			} else {
				String[] typeArray = (String[]) (String[]) types;
				// The first type is kept as a String, and a different second type creates a 4-slot
				// array. Types three and four fill that array; the fifth sees a count of 5, above
				// the length of 4, grows the array to 9 and is stored at index 4.
				if (typesCount > typeArray.length) {
					String[] newArray = new String[typesCount + TYPES_SIZE_INCREMENT];
					System.arraycopy(typeArray, 0, newArray, 0, typeArray.length);
					typeArray = newArray;
					types = typeArray;
				}
				typeArray[typesCount - 1] = exceptionClassName;
				return this;
			}
		}
	}
}
