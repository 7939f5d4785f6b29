/*
 * Reads one attribute entry from a class-file byte stream: a two-byte name index resolved as a
 * UTF-8 pool constant, a four-byte length, then that many body bytes. The name and body are kept
 * with the raw bytes of the whole entry, so the entry can be written back exactly as it was read.
 */
package valvirel.core.patch.cg.classfile;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.ConstantPool;
import valvirel.core.patch.cg.constpool.Constants;
import valvirel.core.patch.cg.constpool.PoolAccessException;

public final class Attribute {
	private final String name;
	private final ByteSequence value;
	private final Bytes representation;

	public Attribute(final String name, final ByteSequence value, final Bytes representation) {
		this.name = name;
		this.value = value;
		this.representation = representation;
	}

	public String getName() {
		return name;
	}

	public ByteSequence getValue() {
		return value;
	}

	public Bytes getRepresentation() {
		return representation;
	}

	/**
	 * The mark is taken before the name index, so the representation covers both header and body;
	 * a length of 10 gives 2 + 4 + 10 = 16 bytes. Pool lookup failures and stream errors are both
	 * rethrown as FormatException at that mark, tagged with the attribute's position in its
	 * section.
	 */
	public static Attribute read(final ByteStream stream, final ConstantPool constantPool, final int index)
			throws FormatException
	{
		final Mark mark = stream.mark();
		try {
			final String name = constantPool.get(Constants.UTF8, stream.readUShort("name index"));
			final ByteSequence value = stream.readBytes("attribute body", stream.readUInt("length"));
			final ByteSequence representation = mark.getMarkedBytes();
			return new Attribute(name, value, representation);

		} catch (PoolAccessException ex) {
			throw new FormatException(mark, "Malformed attribute index=" + index, ex);

		} catch (FormatException ex) {
			throw new FormatException(mark, "Malformed attribute index=" + index, ex);
		}
	}
}
