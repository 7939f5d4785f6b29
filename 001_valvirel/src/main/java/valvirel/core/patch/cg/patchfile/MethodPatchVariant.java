/*
 * Holds one alternative patch body for a method: the checksums it applies to, an attributes blob,
 * and the offsets in that blob where two-byte constant-pool indices sit. Parsing resolves each
 * index against the patch's own pool into a Constant. generatePatchedBytes later adds those
 * constants to the pool being built and rewrites the indices, so the blob's references point into
 * the new pool.
 */
package valvirel.core.patch.cg.patchfile;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.Constant;
import valvirel.core.patch.cg.constpool.ConstantPool;
import valvirel.core.patch.cg.constpool.ConstantPoolBuilder;
import valvirel.core.patch.cg.constpool.PoolAccessException;

public final class MethodPatchVariant {
	private final int[] checksums;
	/**
	 * Offsets into attributesBlob; entry i pairs with relocatedConstanst entry i.
	 */
	private final int[] relocations;
	private final List<Constant<?>> relocatedConstanst;
	private final ByteSequence attributesBlob;
	
	private MethodPatchVariant(int[] checksums, int[] relocations,
		List<Constant<?>> relocatedConstants, ByteSequence attributesBlob)
	{
		this.checksums = checksums;
		this.relocations = relocations;
		this.relocatedConstanst = relocatedConstants;
		this.attributesBlob = attributesBlob;
	}


	public int[] getChecksums() {
		return checksums;
	}


	public int[] getRelocations() {
		return relocations;
	}


	public List<Constant<?>> getRelocatedConstanst() {
		return relocatedConstanst;
	}
	
	public ByteSequence getAttributesBlob() {
		return attributesBlob;
	}

	public boolean applicableToChecksum(int checksum) {
		// An empty checksum list matches every checksum; otherwise the checksum must equal one of
		// the listed values.
		if (checksums.length == 0) {
			return true;
		}
		

		for (int cs: checksums) {
			if (cs == checksum) {
				return true;
			}
		}
		
		
		return false;
	}
	
	
	public Bytes generatePatchedBytes(ConstantPool oldPool, ConstantPoolBuilder newPoolBuilder) throws PoolAccessException {
		// Patching works on a copy, so the stored blob keeps its original indices and can be
		// patched again for another pool.
		final byte[] patchedBytes = new byte[attributesBlob.getByteCount()];
		attributesBlob.copyTo(patchedBytes, 0);
		
		for (int i = 0; i < relocations.length; ++i) {
			// The new index comes from the builder and is written big-endian over the old one;
			// e.g. index 300 becomes the bytes 0x01, 0x2C.
			final int cpoolIndex = newPoolBuilder.addIfNotExistsAndGetIndex(relocatedConstanst.get(i));
			final int patchIndex = relocations[i];
			
			patchedBytes[patchIndex] = (byte)(cpoolIndex >> 8);
			patchedBytes[patchIndex + 1] = (byte)cpoolIndex;
		}
		
		
		
		return new ByteSequence(patchedBytes);
	}
	
	
	public static MethodPatchVariant parse(ConstantPool pool, ByteStream stream,
		int patchVariantIndex) throws FormatException
	{
		Mark mark = stream.mark();
		
		try {
			final int checksumCount = stream.readUShort("checksum count");
			final int[] checksums = new int[checksumCount];
			
			for (int i = 0; i < checksumCount; ++i) {
				checksums[i] = stream.readInt("checksum");
			}
			
		
			final int relocationCount = stream.readUShort("relocation count");
			// Marked after the count, so linking errors point at the start of the offset list.
			Mark relocationMark = stream.mark();
			final int[] relocations = new int[relocationCount];
			
			for (int i = 0; i < relocationCount; ++i) {
				relocations[i] = stream.readUInt("relocation");
			}
			
			
			final int attributesBlobSize = stream.readUInt("attributes blob length");
			final ByteSequence attributesBlob = stream.readBytes("attributes blob", attributesBlobSize);
			
			// Linking runs only after the blob is read, since the offsets are checked against it
			// and the indices are read from it.
			final List<Constant<?>> relocatedConstants = linkConstants(relocationMark, pool, relocations, attributesBlob);
			
			return new MethodPatchVariant(checksums, relocations, relocatedConstants, attributesBlob);
		} catch (FormatException e) {
			throw new FormatException(mark, "Malformed method patch variant index=" + patchVariantIndex, e);
		}
	}
	
	private static List<Constant<?>> linkConstants(Mark mark, ConstantPool pool, int[] relocations, ByteSequence attributesBlob)
		throws FormatException
	{
		final List<Constant<?>> constants = new ArrayList<Constant<?>>(relocations.length);
		
		for (int relocationOffset: relocations) {
			// An offset needs room for two bytes: for a 10-byte blob the largest allowed offset is
			// 8, and 9 and above are rejected.
			if (relocationOffset >= attributesBlob.getByteCount() - 1) {
				throw new FormatException(mark, "Relocation offset " + relocationOffset + " is outside of the attributes blob range of (0, " + (attributesBlob.getByteCount() - 1) + ")");
			}
			
			// Reads the big-endian unsigned index; masking each byte stops sign extension, so
			// 0x01, 0x2C gives 300 and 0xFF, 0xFF gives 65535.
			final int cpoolIndex = ((((int)attributesBlob.byteAt(relocationOffset)) & 0xff) << 8)
				| (((int)attributesBlob.byteAt(relocationOffset + 1)) & 0xff);
			
			final Constant<?> constant;
			try {
				constant = pool.get(cpoolIndex);
			} catch (PoolAccessException e) {
				throw new FormatException(mark, "Illegal constant reference " + cpoolIndex + " in the attributes blob at " + relocationOffset, e);
			}
			constants.add(constant);
		}
		
		
		return constants;
	}
}
