/*
 * Bytecode transformer for the JVM instrumentation API. It rewrites a class only when that class
 * is being redefined and matches the tainted-class matcher. The rewrite parses the class with ASM,
 * passes it through OpenJDKClassVisitor along with a ClassFileInfo built from the same bytes, and
 * returns the new class bytes. Any throwable during the rewrite is reported through the tainting
 * self-test, and the class is left unchanged.
 */
package valvirel.core.tainting;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.RecompilerClassWriter;
import valvirel.core.tainting.asm.OpenJDKClassVisitor;
import valvirel.core.utils.ClassMatcher;

/**
 * Class transformer, which "instruments" StringBuilder/StringBuffer classes to let them expand their internal
 * array if needed.
 */
final class ExpandCapacityClassTransformer implements ClassFileTransformer {

	private final ClassMatcher taintedClasses;

	ExpandCapacityClassTransformer(final ClassMatcher taintedClasses) {
		this.taintedClasses = taintedClasses;
	}

	@Override
	public byte[] transform(final ClassLoader loader, final String className, final Class<?> classBeingRedefined,
			final ProtectionDomain protectionDomain, final byte[] classfileBuffer) {

		// Matching is by Class object. On a first load, classBeingRedefined is null, so this check
		// is aimed at redefinitions and retransformations of classes that are already loaded.
		if (taintedClasses.contains(classBeingRedefined)) {

			try {
				return transform(classBeingRedefined, classfileBuffer);

			} catch (final Throwable t) {
				BuiltInSelfTest.TAINTING.failIfEnabled(t);
			}
		}

		// Returning null tells the instrumentation API to keep the original class bytes.
		return null;
	}

	/**
	 * Package-visible entry that skips the matcher check and lets exceptions propagate to the
	 * caller.
	 */
	byte[] transform(final Class<?> classBeingRedefined, final byte[] classfileBuffer) throws Exception {

		final ClassReader cr = new ClassReader(classfileBuffer);
		final ClassWriter cw = new RecompilerClassWriter(cr);

		// Parsed separately from the reader so the visitor gets the class-file details alongside
		// the visit events.
		final ClassFileInfo cfi = new ClassFileInfo(classfileBuffer);
		// Flags 0 asks ASM for a full parse, with no skipped debug info, code or frames.
		cr.accept(new OpenJDKClassVisitor(cfi, classBeingRedefined, cw), 0);

		return cw.toByteArray();
	}
}
