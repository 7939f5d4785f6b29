/*
 * Reads one field entry: the access flags, a name index and a descriptor index (both resolved as
 * UTF-8 pool constants), then the field's attributes section. The name, descriptor and attributes
 * are kept with the raw bytes of the whole entry, so a field can be copied back byte for byte.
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

public final class Field {
	private final String name;
	private final String descriptor;
	private final Attributes attributes;
	private final Bytes representation;

	private Field(final String name, final String descriptor, final Attributes attributes,
			final Bytes representation)
	{
		this.name = name;
		this.descriptor = descriptor;
		this.attributes = attributes;
		this.representation = representation;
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

	public static Field read(final ByteStream stream, final ConstantPool constantPool, final int index)
			throws FormatException
	{
		final Mark mark = stream.mark();
		try {
			// The access flags are read only to move the stream forward. They are not stored, but
			// they stay inside the representation bytes.
			stream.readUShort("access flags");
			final String name = constantPool.get(Constants.UTF8, stream.readUShort("name index"));
			final String descriptor = constantPool.get(Constants.UTF8, stream.readUShort("descriptor index"));
			final Attributes attributes = Attributes.read(stream, constantPool);
			// The slice is taken after the attributes are read, so it spans the flags, both
			// indices and the whole attributes section; a field with no attributes gives 2 + 2 + 2
			// + 2 = 8 bytes.
			final ByteSequence representation = mark.getMarkedBytes();
			return new Field(name, descriptor, attributes, representation);

		} catch (PoolAccessException ex) {
			throw new FormatException(mark, "Malformed field index=" + index, ex);

		} catch (FormatException ex) {
			throw new FormatException(mark, "Malformed field index=" + index, ex);
		}
	}
}
