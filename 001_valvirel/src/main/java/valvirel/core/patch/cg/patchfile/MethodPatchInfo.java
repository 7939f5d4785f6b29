/*
 * Reads one method's patch record from a byte stream and matches it against a method's raw name
 * and descriptor bytes. parse resolves two UTF-8 constant-pool entries for the name and
 * descriptor, then reads a count-prefixed list of variants. isApplicable compares the stored
 * strings, re-encoded as UTF-8, against the given byte sequences.
 */
package valvirel.core.patch.cg.patchfile;

import java.nio.charset.StandardCharsets;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.ConstantPool;
import valvirel.core.patch.cg.constpool.Constants;
import valvirel.core.patch.cg.constpool.PoolAccessException;

public final class MethodPatchInfo {
	private final String name;
	private final String descriptor;
	private final MethodPatchVariant[] patchVariants;
	
	
	private MethodPatchInfo(String name, String descriptor,
		MethodPatchVariant[] patchVariants)
	{
		this.name = name;
		this.descriptor = descriptor;
		this.patchVariants = patchVariants;
	}


	public String getName() {
		return name;
	}


	public String getDescriptor() {
		return descriptor;
	}


	public MethodPatchVariant[] getPatchVariants() {
		return patchVariants;
	}
	
	/**
	 * True only when both the name and the descriptor bytes match exactly; the stored strings are
	 * re-encoded on every call.
	 */
	public boolean isApplicable(ByteSequence methodNameBytes, ByteSequence methodDescriptorBytes) {
		return new ByteSequence(name.getBytes(StandardCharsets.UTF_8)).equals(methodNameBytes)
			&& new ByteSequence(descriptor.getBytes(StandardCharsets.UTF_8)).equals(methodDescriptorBytes);
	}
	
	
	
	/**
	 * Reads, in order, two unsigned-short pool indexes and an unsigned-short variant count; a
	 * count of 0 yields an empty array. methodInfoIndex only labels errors.
	 */
	public static MethodPatchInfo parse(ConstantPool pool, ByteStream stream, int methodInfoIndex) throws FormatException {
		Mark mark = stream.mark();
		
		// Stream format errors and pool lookup errors are rewrapped with the mark taken before any
		// read, so the message points at the start of this record.
		try {
			final String methodName = pool.get(Constants.UTF8, stream.readUShort("name index"));
			final String methodDescriptor = pool.get(Constants.UTF8, stream.readUShort("descriptor index"));
			

			final int patchVariantCount = stream.readUShort("patch variant count");
			final MethodPatchVariant[] patchVariants = new MethodPatchVariant[patchVariantCount];
			
			for (int i = 0; i < patchVariantCount; ++i) {
				patchVariants[i] = MethodPatchVariant.parse(pool, stream, i);
			}

			
			return new MethodPatchInfo(methodName, methodDescriptor, patchVariants);
		} catch (FormatException e) {
			throw new FormatException(mark, "Malformed method patch info index=" + methodInfoIndex, e);
		} catch (PoolAccessException e) {
			throw new FormatException(mark, "Malformed method patch info index=" + methodInfoIndex, e);
		}
	}
}
