/*
 * Parses a fields section: a two-byte count, then that many field entries read in order through
 * Field.read. It keeps the parsed list together with the raw bytes of the whole section, count
 * included.
 */
package valvirel.core.patch.cg.classfile;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.ConstantPool;

public final class Fields {
	private final Bytes representation;
	private final List<Field> fields;

	private Fields(final Bytes representation, final List<Field> fields) {
		this.representation = representation;
		this.fields = fields;
	}

	public Bytes getRepresentation() {
		return representation;
	}

	public List<Field> getFields() {
		return fields;
	}

	public static Fields read(final ByteStream stream, final ConstantPool constantPool) throws FormatException {
		final Mark mark = stream.mark();
		try {
			final int fieldCount = stream.readUShort("field count");
			final List<Field> fields = new ArrayList<>(fieldCount);
			for (int i = 0; i < fieldCount; i++) {
				fields.add(Field.read(stream, constantPool, i));
			}
			// The mark was taken before the count, so a section with zero fields is just its 2
			// count bytes.
			return new Fields(mark.getMarkedBytes(), fields);

		} catch (FormatException ex) {
			throw new FormatException(mark, "Malformed fields section", ex);
		}
	}
}
