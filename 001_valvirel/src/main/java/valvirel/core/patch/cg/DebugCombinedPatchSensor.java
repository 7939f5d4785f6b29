/*
 * Writes a human-readable trace of the class patching process, one line or block per
 * CombinedPatchSensor callback, to a shared PrintWriter. Every callback holds the caller-supplied
 * lock while it writes, and flushes before releasing it. As a result, a multi-line block such as a
 * stack trace or hex dump is never split by output from another thread holding the same lock.
 * Failure lines start with "ERR", progress lines are indented four spaces, and binary content is
 * rendered through PatchLoggingUtil.dumpBinary.
 */
package valvirel.core.patch.cg;

import java.io.PrintWriter;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.UnmodifiableClassException;
import java.util.Collection;

import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.classfile.ClassFile;
import valvirel.core.patch.cg.classfile.Method;
import valvirel.core.patch.cg.constpool.PoolAccessException;
import valvirel.core.patch.cg.patchfile.ClassPatch;
import valvirel.core.patch.cg.patchfile.MethodPatchInfo;

public final class DebugCombinedPatchSensor
	implements CombinedPatchSensor
{
	private final PrintWriter writer;
	/**
	 * Monitor guarding the writer; passing the same object to DebugPatchLoadSensor and its archive
	 * sensors makes their output serialize with this one's.
	 */
	private final Object lock;

	public
	DebugCombinedPatchSensor(PrintWriter writer, Object lock)
	{
		this.writer = writer;
		this.lock = lock;
	}

	@Override
	public void
	untransformableClass(String className)
	{
		synchronized(lock) {
			writer.printf("Can't modify class %s%n", className);
			writer.flush();
		}
	}

	@Override
	public void
	unmodifiableClassFound(UnmodifiableClassException e)
	{
		synchronized(lock) {
			writer.printf("Can't modify classes %s%n", e.getMessage());
			// The stack trace goes to the same writer inside the lock, so it stays directly under
			// the summary line.
			e.printStackTrace(writer);
			writer.flush();
		}
	}

	@Override
	public void
	bytecodeNotFound(Class<?> cl)
	{
		synchronized(lock) {
			writer.printf(
				"Not able to find bytecode for class %s loaded by %s%n",
				cl, cl.getClassLoader()
			);
			writer.flush();
		}
	}

	@Override
	public void
	bytecodeLoadingFailure(Class<?> cl, Throwable e)
	{
		synchronized(lock) {
			writer.printf(
				"Failed to load bytecode for class %s loaded by %s: %s%n",
				cl, cl.getClassLoader(), e.getMessage()
			);
			e.printStackTrace(writer);
			writer.flush();
		}
	}

	@Override
	public void
	redefineRequested(Collection<ClassDefinition> cl)
	{
		synchronized(lock) {
			writer.printf("Requesting retransformation:%n");
			// One indented line per requested class, using the name from getDefinitionClass,
			// between a header and an END marker.
			for(ClassDefinition c: cl )
				writer.printf("  %s%n", c.getDefinitionClass().getName());
			writer.printf("END of Retransfrom Classes %n");
			writer.flush();

		}
	}

	@Override
	public void
	patchesFound(String className,Collection<ClassPatch> patches)
	{
		synchronized(lock) {
			writer.printf(
				"    %s: found %d potential patch(es)%n",className,patches.size()
			);
			writer.flush();
		}
	}

	@Override
	public void
	invalidClassFile(
		String className,byte[] classBinary,FormatException e
	)
	{
		synchronized(lock) {
			writer.printf("ERR %s: malformed class file: %s%n",
				className, e.getMessage()
			);
			// After the trace, the rejected bytes are dumped as hex so the malformed input can be
			// inspected; an empty array yields only a line break.
			e.printStackTrace(writer);
			writer.printf("    %s: content is%n",className);
			PatchLoggingUtil.dumpBinary(writer,classBinary);
			writer.flush();
		}
	}

	@Override
	public void
	noApplicablePatchesFound(String className,ClassFile cf)
	{
		synchronized(lock) {
			writer.printf(
				"    %s: none of the patches is applicable%n", className
			);
			writer.flush();
		}
	}

	@Override
	public void
	patchFailureDueToConstantPool(
		String className,ClassFile cf,PoolAccessException e
	)
	{
		synchronized(lock) {
			// Only the class name is printed; the PoolAccessException's message and trace are not
			// written.
			writer.printf(
				"ERR %s: could not apply patch, contstant pool becoming" +
				" too large%n",className
			);
			writer.flush();
		}
	}

	@Override
	public void
	patchObserved(String className,ClassFile cf,Method m,String patchName)
	{
		synchronized(lock) {
			writer.printf(
				"    %s.%s%s: considering patch %s%n",
				className, m.getName(), m.getDescriptor(), patchName
			);
			writer.flush();
		}
	}

	@Override
	public void
	patchSuppressed(
		String className,
		ClassFile cf,
		Method Method,
		String wasChosen,
		String alternative
	)
	{
		synchronized(lock) {
			// MethodPatchSelector passes the earlier choice as wasChosen and the newly added patch
			// as alternative, so the line reads old replaced by new.
			writer.printf(
				"    %s.%s%s: replacing patch %s with %s%n",
				className, Method.getName(), Method.getDescriptor(),
				wasChosen, alternative
			);
			writer.flush();
		}
	}

	@Override
	public void
	targetMethodNotFound(
		String className,ClassFile cf,String patchName,MethodPatchInfo mpi
	)
	{
		synchronized(lock) {
			writer.printf(
				"ERR %s.%s%s: method requested by %s patch was not found%n",
				className,
				mpi.getName(),
				mpi.getDescriptor(),
				patchName
			);

			writer.flush();
		}
	}

	@Override
	public void
	noCompatiblePatch(
		String className,
		ClassFile cf,
		int checksum,
		String patchName,
		MethodPatchInfo mpi
	)
	{
		synchronized(lock) {
			// %08X pads the checksum to eight hex digits, e.g. 255 prints as 0x000000FF, and a
			// negative int prints in two's-complement form, e.g. -1 as 0xFFFFFFFF.
			writer.printf(
				"    %s.%s%s: no applicable patch variants provided by %s " +
				"for class checksum 0x%08X%n",
				className,
				mpi.getName(),
				mpi.getDescriptor(),
				patchName,
				checksum
			);
			writer.flush();
		}
	}

	@Override
	public void
	patchSelected(String className,ClassFile cf,Method m,String patchName)
	{
		synchronized(lock) {
			writer.printf(
				"    %s.%s%s: selected patch provided by %s%n",
				className, m.getName(), m.getDescriptor(), patchName
			);
			writer.flush();
		}
	}

	@Override
	public void
	noPatchesFound(String className)
	{
		synchronized(lock) {
			writer.printf("    %s: no patches found%n",className);
			writer.flush();
		}
	}

	@Override
	public void
	classPatched(
		String className,byte[] originalContent,byte[] patchedContent
	)
	{
		synchronized(lock) {
			writer.printf("    %s: patches applied%n",className);

			// No line break here: dumpBinary opens each 40-byte row with one, so the hex starts on
			// the next line, while empty content just ends this label line.
			writer.printf("    %s: before",className);
			PatchLoggingUtil.dumpBinary(writer,originalContent);
			writer.printf("    %s: after",className);
			PatchLoggingUtil.dumpBinary(writer,patchedContent);
			writer.flush();
		}
	}
}
