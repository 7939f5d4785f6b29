/*
 * Writes a methods section as a two-byte method count followed by each method's bytes, in list
 * order.
 */
package valvirel.core.patch.cg.classfile;

import java.util.List;

import valvirel.core.patch.cg.bytes.ByteArrayWriter;
import valvirel.core.patch.cg.bytes.Bytes;

final class WriteOnlyPatchedMethods implements Bytes {
	private final List<WriteOnlyPatchedMethod> methods;
	/**
	 * Computed once in the constructor; for two methods of 8 bytes each it is 8 + 8 + 2 = 18.
	 */
	private final int size;

	WriteOnlyPatchedMethods(final List<WriteOnlyPatchedMethod> methods) {
		this.methods = methods;

		int size = 0;
		for (WriteOnlyPatchedMethod method : methods) {
			size += method.getByteCount();
		}
		// plus 2 bytes for the method count
		this.size = size + 2;
	}

	@Override
	public int getByteCount() {
		return size;
	}

	@Override
	public void copyTo(final byte[] byteBuffer, final int offset) {
		final ByteArrayWriter writer = new ByteArrayWriter(byteBuffer, offset, getByteCount());
		writer.writeShort(methods.size());
		for (WriteOnlyPatchedMethod method : methods) {
			writer.writeBytes(method);
		}
		writer.verifyFilled();
	}
}
