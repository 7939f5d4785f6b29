/*
 * Parses an attributes section: a two-byte count, then that many entries read one after another
 * through Attribute.read. It keeps the parsed list and also the raw bytes of the whole section,
 * count included, so callers can look entries up by name or copy the section unchanged.
 */
package valvirel.core.patch.cg.classfile;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.ConstantPool;

public final class Attributes {
	private final Bytes representation;
	private final List<Attribute> attributes;

	private Attributes(final Bytes representation, final List<Attribute> attributes) {
		this.representation = representation;
		this.attributes = attributes;
	}

	public Bytes getRepresentation() {
		return representation;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	/**
	 * Returns the first entry, in file order, whose name equals the given one, or null when none
	 * matches; the given name must not be null, since equals is called on it.
	 */
	public Attribute getAttribute(final String name) {
		for (Attribute attribute : attributes) {
			if ((name.equals(attribute.getName()))) {
				return attribute;
			}
		}
		return null;
	}

	public static Attributes read(final ByteStream stream, final ConstantPool constantPool) throws FormatException {
		final Mark mark = stream.mark();
		try {
			final int attributeCount = stream.readUShort("Attribute count");
			final List<Attribute> attributes = new ArrayList<>(attributeCount);
			for (int i = 0; i < attributeCount; i++) {
				attributes.add(Attribute.read(stream, constantPool, i));
			}
			return new Attributes(mark.getMarkedBytes(), attributes);

		} catch (FormatException ex) {
			throw new FormatException(mark, "Malformed attributes section", ex);
		}
	}
}
