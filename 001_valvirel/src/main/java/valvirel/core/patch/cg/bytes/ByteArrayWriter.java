/*
 * Writes big-endian integers and byte blocks into a fixed window of a caller's array, advancing a
 * cursor. Each write checks the remaining room first, so a failing write leaves nothing half
 * written. verifyFilled is called at the end to confirm that the window was filled exactly.
 */
package valvirel.core.patch.cg.bytes;

public final class ByteArrayWriter
{
	public ByteArrayWriter (byte [] bytes) { this(bytes, 0, bytes.length); }

	public ByteArrayWriter (byte [] output, int firstByteIndex, int byteLength) {
		this.output = output;
		writeOffset = firstByteIndex;
		limit = firstByteIndex + byteLength;
	}

	public void writeByte (int value) { writeNumberBytes(1, value); }

	public void writeShort (int value) { writeNumberBytes(2, value); }

	public void writeInt (int value) { writeNumberBytes(4, value); }

	public void writeBytes (Bytes bytes) {
		int byteCount = bytes.getByteCount();
		ensureCapacity(byteCount);
		bytes.copyTo(output, writeOffset);
		writeOffset += byteCount;
	}

	public void verifyFilled () {
		if (writeOffset < limit)
			throw new IllegalStateException("Not enough buffer filled, missing " + (limit - writeOffset) + " bytes");
	}

	/**
	 * Emits the low byteCount bytes of value, most significant first: writeShort(0x1234) stores
	 * 0x12 then 0x34, and any higher bits are dropped.
	 */
	private void writeNumberBytes (int byteCount, int value) {
		ensureCapacity(byteCount);
			for (int spareBits = (byteCount - 1) * 8, index = 0; index < byteCount; ++index, spareBits -= 8)
			output[writeOffset++] = (byte) (value >> spareBits);
	}

	private void ensureCapacity (int byteCount) {
		if (byteCount > limit - writeOffset)
			throw new IllegalArgumentException(
					"Byte array has not enough space to put " + byteCount + " bytes, only " + (limit - writeOffset) + " bytes is available");
	}

	private final byte [] output;

	private int writeOffset;

	private final int limit;
}
