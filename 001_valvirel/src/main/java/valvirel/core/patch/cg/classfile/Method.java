/*
 * Reads one method entry: the access flags, name and descriptor indices resolved as UTF-8 pool
 * constants, then the attributes section. Besides the bytes of the whole entry, it keeps a
 * separate prologue slice without the attributes, so a writer can join the original header to
 * replaced attributes.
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

public final class Method {
	/**
	 * The fixed 6-byte header: access flags, name index and descriptor index, 2 bytes each.
	 */
	private final Bytes prologue;
	private final String name;
	private final String descriptor;
	private final Attributes attributes;
	private final Bytes representation;

	private Method(final Bytes prologue, final String name, final String descriptor,
			final Attributes attributes, final Bytes representation)
	{
		this.prologue = prologue;
		this.name = name;
		this.descriptor = descriptor;
		this.attributes = attributes;
		this.representation = representation;
	}

	public Bytes getPrologue() {
		return prologue;
	}

	public String getName() {
		return name;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public Attributes getAttributes() {
		return attributes;
	}

	public Bytes getRepresentation() {
		return representation;
	}

	public static Method read(final ByteStream stream, final ConstantPool constantPool, final int index)
			throws FormatException
	{
		final Mark mark = stream.mark();
		try {
			stream.readUShort("access flags");
			final String name = constantPool.get(Constants.UTF8, stream.readUShort("name index"));
			final String descriptor = constantPool.get(Constants.UTF8, stream.readUShort("descriptor index"));
			// Sliced before the attributes are read, so it ends right after the descriptor index;
			// slicing it later would carry the old attributes into every patched method.
			final ByteSequence prologue = mark.getMarkedBytes();
			final Attributes attributes = Attributes.read(stream, constantPool);
			// Uses the same mark as the prologue, but now also covers the attributes section.
			final ByteSequence representation = mark.getMarkedBytes();
			return new Method(prologue, name, descriptor, attributes, representation);

		} catch (PoolAccessException ex) {
			throw new FormatException(mark, "Malformed method index=" + index, ex);

		} catch (FormatException ex) {
			throw new FormatException(mark, "Malformed method index=" + index, ex);
		}
	}
}
