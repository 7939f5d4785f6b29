/*
 * Joins a method's original header bytes to an attributes section and writes them back to back:
 * the header at the given offset, the attributes right after the header's byte count.
 */
package valvirel.core.patch.cg.classfile;

import valvirel.core.patch.cg.bytes.Bytes;

final class WriteOnlyPatchedMethod implements Bytes {
	private final Bytes prologue;
	private final Bytes attributes;

	WriteOnlyPatchedMethod(final Bytes prologue, final Bytes attributes) {
		this.prologue = prologue;
		this.attributes = attributes;
	}

	@Override
	public int getByteCount() {
		return prologue.getByteCount() + attributes.getByteCount();
	}

	@Override
	public void copyTo(final byte[] byteBuffer, final int offset) {
		prologue.copyTo(byteBuffer, offset);
		attributes.copyTo(byteBuffer, offset + prologue.getByteCount());
	}
}
