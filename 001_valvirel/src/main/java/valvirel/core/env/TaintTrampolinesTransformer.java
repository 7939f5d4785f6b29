/*
 * Rewrites one agent class as it is loaded, leaving every other class untouched. When the loaded
 * class is the target, transform streams it through an ASM class visitor that retypes the UNSAFE
 * field declaration and hands only the static initializer to a method visitor that rewrites its
 * instructions to match. Each rewrite, whether it succeeds or throws, is counted and timed through
 * the recompiler metrics.
 */
package valvirel.core.env;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.metrics.Metrics;
import valvirel.core.recompiler.RecompilerClassWriter;
import valvirel.otel.Attributes;

/**
 * Transforms the {@code TaintTrampoline} class so that it uses the JDK internal Unsafe instance.
 * <p>
 * This transformation is only registered on Java 21 and later.
 * <p>
 * Within the static initializer, calls to {@code getUnsafe} are replaced by calls to {@code getJdkInternalUnsafe}
 * and casts to {@code sun.misc.Unsafe} are dropped. The {@code UNSAFE} field is retyped to {@code java.lang.Object}.
 */
public class TaintTrampolinesTransformer implements ClassFileTransformer, Opcodes {

	private static final String TARGET_CLASS_NAME = "valvirel/core/trampolines/TaintTrampoline";

	private static final String CLINIT_METHOD_NAME = "<clinit>";
	private static final String UNSAFE_FIELD_NAME = "UNSAFE";
	private static final String GET_UNSAFE_METHOD_NAME = "getUnsafe";
	private static final String GET_JDK_INTERNAL_UNSAFE_METHOD_NAME = "getJdkInternalUnsafe";
	private static final String JAVA_LANG_OBJECT_NAME = "java/lang/Object";
	private static final String JAVA_LANG_OBJECT_DESCRIPTOR = "Ljava/lang/Object;";
	private static final String SUN_UNSAFE_CLASS_NAME = "sun/misc/Unsafe";

	/**
	 * The transformer is added without retransformation support, so it only affects the target if
	 * that class is loaded after this call.
	 */
	public static void registerTransformer(Instrumentation instrumentation) {
		if (JREInfo.getHostInfo().isJava21Plus()) {
			instrumentation.addTransformer(new TaintTrampolinesTransformer());
		}
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		// Returning null tells the instrumentation API to keep the original bytes.
		if (!className.equals(TARGET_CLASS_NAME)) {
			return null;
		}

		var classReader = new ClassReader(classfileBuffer);
		var classWriter = new RecompilerClassWriter(classReader);

		boolean success = false;
		long start = System.nanoTime();
		try {
			var classVisitor = new TaintTrampolinesClassVisitor(classWriter);

			classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);

			var patchedClassBytes = classWriter.toByteArray();
			success = true;
			return patchedClassBytes;
		} finally {
			// This runs on success and failure alike: nanoseconds become milliseconds, e.g.
			// 2_500_000 ns gives 2.5, and success stays false if reading or writing threw, while
			// the exception still propagates.
			double durationMillis = ((double) (System.nanoTime() - start)) / 1_000_000D;

			// Offset 6 of a class file holds the major version, after the four-byte magic number
			// and the two-byte minor version.
			var attributes = Attributes.of(
					Metrics.RECOMPILER_TYPE, "taint_trampolines",
					Metrics.CLASS_VERSION, (long) classReader.readUnsignedShort(6),
					Metrics.SUCCESS, success
			);

			Metrics.RECOMPILER_CLASSES_RECOMPILED_COUNTER.add(1L, attributes);
			Metrics.RECOMPILER_CLASSES_RECOMPILE_DURATION.record(durationMillis, attributes);
		}
	}

	private static final class TaintTrampolinesClassVisitor extends ClassVisitor {

		public TaintTrampolinesClassVisitor(ClassWriter classWriter) {
			super(Opcodes.ASM9, classWriter);
		}

		@Override
		public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
			// The field is matched by name only, and its new Object descriptor must agree with the
			// field instructions rewritten in ClinitMethodVisitor.
			if (name.equals(UNSAFE_FIELD_NAME)) {
				descriptor = JAVA_LANG_OBJECT_DESCRIPTOR;
			}
			return super.visitField(access, name, descriptor, signature, value);
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
			var methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions);

			// Only the static initializer is rewritten; every other method is copied unchanged.
			if (name.equals(CLINIT_METHOD_NAME)) {
				return new ClinitMethodVisitor(methodVisitor);
			}

			return methodVisitor;
		}
	}

	private static final class ClinitMethodVisitor extends MethodVisitor {

		public ClinitMethodVisitor(MethodVisitor methodVisitor) {
			super(Opcodes.ASM9, methodVisitor);
		}

		@Override
		public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
			// The descriptor has to match the retyped field declaration, or the instruction would
			// refer to a field with a type that no longer exists.
			if (name.equals(UNSAFE_FIELD_NAME)) {
				super.visitFieldInsn(opcode, owner, name, JAVA_LANG_OBJECT_DESCRIPTOR);
			}
			else {
				super.visitFieldInsn(opcode, owner, name, descriptor);
			}
		}

		@Override
		public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
			// Only the name changes; owner, opcode and descriptor are kept, so the renamed method
			// must exist on the same owner with the same descriptor.
			if (name.equals(GET_UNSAFE_METHOD_NAME)) {
				name = GET_JDK_INTERNAL_UNSAFE_METHOD_NAME;
			}

			super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
		}

		@Override
		public void visitTypeInsn(int opcode, String type) {
			// Dropping the checkcast leaves the value returned by the renamed call on the stack as
			// is, ready to be stored into the Object-typed field.
			if (opcode == CHECKCAST && type.equals(SUN_UNSAFE_CLASS_NAME)) {
				return;
			}

			super.visitTypeInsn(opcode, type);
		}
	}
}
