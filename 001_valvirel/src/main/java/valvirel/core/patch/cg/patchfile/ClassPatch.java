/*
 * Parses a binary class patch into an immutable holder of its version, constant pool, target class
 * name, priority and per-method patches. Fields are read strictly in stream order: magic, minor
 * and major version, constant pool, target class index, a 64-bit priority, then a counted list of
 * method entries. Each method entry is parsed by MethodPatchInfo against the same pool, and
 * structural problems surface as a FormatException tied to a stream mark.
 */
package valvirel.core.patch.cg.patchfile;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.ConstantPool;
import valvirel.core.patch.cg.constpool.Constants;
import valvirel.core.patch.cg.constpool.PoolAccessException;

public final class ClassPatch {
	private static final int PATCH_FILE_MAGIC = 0xbeefbabe;
	private static final int MAX_SUPPORTED_VERSION = 1;
	
	private final int minorVersion;
	private final int majorVersion;
	private final ConstantPool constantPool;
	private final MethodPatchInfo[] methodPatches;
	private final String targetClass;
	private final long patchPriority;
	
	
	private ClassPatch(int minorVersion, int majorVersion,
		ConstantPool constantPool, String targetClass, long patchPriority,
		MethodPatchInfo[] methodPatches)
	{
		this.minorVersion = minorVersion;
		this.majorVersion = majorVersion;
		this.constantPool = constantPool;
		this.targetClass = targetClass;
		this.patchPriority = patchPriority;
		this.methodPatches = methodPatches;
	}

	public int getMinorVersion() {
		return minorVersion;
	}
	
	public int getMajorVersion() {
		return majorVersion;
	}
	
	public ConstantPool getConstantPool() {
		return constantPool;
	}
	
	public String getTargetClass() {
		return targetClass;
	}
	
	public long getPatchPriority() {
		return patchPriority;
	}

	public MethodPatchInfo[] getMethodPatches() {
		return methodPatches;
	}
	
	public static ClassPatch parse(ByteSequence classPatchContents) throws FormatException {
		ByteStream stream = classPatchContents.openStream();
		
		// Taken at the start of the file and reused by the version check, so both header errors
		// point there.
		Mark mark = stream.mark();
		final int magic = stream.readInt("patch file magic");
		if (magic != PATCH_FILE_MAGIC) {
			throw new FormatException(mark, "Invalid patch file magic " + Integer.toHexString(magic));
		}
		
		final int minorVersion = stream.readUShort("minor version");
		final int majorVersion = stream.readUShort("major version");
		// Only the major version is checked; any minor version is accepted.
		if (majorVersion > MAX_SUPPORTED_VERSION) {
			throw new FormatException(mark, "Unsupported major version " + majorVersion +
				", only " + MAX_SUPPORTED_VERSION + " is supported");
		}
		
		
		
		
		// The pool must be parsed first, because the target class and the method entries refer to
		// it by index.
		final ConstantPool cpool = ConstantPool.parse(stream);
		
		String targetClass;
		
		mark = stream.mark();
		try {
			final int targetClassCpoolIndex = stream.readUShort("target class index");
			// The target class is looked up as a UTF8 entry; a PoolAccessException from the lookup
			// becomes a FormatException at the index's mark.
			targetClass = cpool.get(Constants.UTF8, targetClassCpoolIndex);
		} catch (PoolAccessException e) {
			throw new FormatException(mark, "Invalid target class", e);
		}
		
		
		// the priority is stored as an unsigned 64-bit value; shift it into the signed range
		final long patchPriority = (((long)stream.readInt("patch priority high") << 32)
			| (stream.readInt("patch priority low") & 0xffffffffL)) + Long.MIN_VALUE;
		

		final int methodsCount = stream.readUShort("methods count");

		final MethodPatchInfo[] patches = new MethodPatchInfo[methodsCount];
		
		for (int i = 0; i < methodsCount; ++i) {
			patches[i] = MethodPatchInfo.parse(cpool, stream, i);
		}


		// Runs only after the last method entry is read, as the final step before the patch is
		// built.
		stream.verifyEof();
		
		return new ClassPatch(minorVersion, majorVersion, cpool, targetClass, patchPriority, patches);
	}
}
