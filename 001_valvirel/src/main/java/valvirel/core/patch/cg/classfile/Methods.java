/*
 * Parses a methods section: a two-byte count, then that many method entries read in order through
 * Method.read. Unlike the fields and attributes sections, it keeps no raw bytes;
 * WriteOnlyPatchedMethods writes the count again when the section is rebuilt.
 */
package valvirel.core.patch.cg.classfile;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.ConstantPool;

public final class Methods {
	private final List<Method> methods;

	private Methods(final List<Method> methods) {
		this.methods = methods;
	}

	public List<Method> getMethods() {
		return methods;
	}

	public static Methods read(final ByteStream stream, final ConstantPool constantPool) throws FormatException {
		final Mark mark = stream.mark();
		try {
			final int methodCount = stream.readUShort("method count");
			final List<Method> methods = new ArrayList<>(methodCount);
			for (int i = 0; i < methodCount; i++) {
				methods.add(Method.read(stream, constantPool, i));
			}
			return new Methods(methods);

		} catch (FormatException ex) {
			throw new FormatException(mark, "Malformed methods", ex);
		}
	}
}
