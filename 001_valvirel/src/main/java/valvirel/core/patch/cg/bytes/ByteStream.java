/*
 * Sequential big-endian reader over a ByteSequence that tracks an absolute position in the shared
 * array. It names each field it reads, so failures report what was malformed, and it can hand out
 * marks and sub-views of what was read.
 */
package valvirel.core.patch.cg.bytes;

public final class ByteStream
{
	public int readUByte (String name) throws FormatException { return readIntN(name, 1); }

	public int readByte (String name) throws FormatException { return (byte) readIntN(name, 1); }

	public int readUShort (String name) throws FormatException { return readIntN(name, 2); }

	public int readShort (String name) throws FormatException { return (short) readIntN(name, 2); }

	public int readUInt (String name) throws FormatException
	{
		Mark mark = mark();
		int value = readIntN(name, 4);
		// Rejects values of 2^31 or more, which would come back negative from an int; the message
		// shows the unsigned value.
		if (value < 0) throw new FormatException(mark, "Value of " + (value & 0xFFFFFFFFl) + " is too long and not supported");
		return value;
	}

	public int readInt (String name) throws FormatException { return readIntN(name, 4); }

	public boolean atEof () { return getRemainingByteCount() == 0; }

	public void verifyEof () throws FormatException
	{
		int length = getRemainingByteCount();
		if (length > 0) throw new FormatException(globalOffset, sequence, "Expected end of file, got " + length + " bytes remaining", null);
	}

	public ByteSequence readBytes (String name, int byteCount) throws FormatException
	{
		isReadable(name, byteCount);
		// Converts the absolute position back to a local offset; the returned view shares the
		// array and carries the field name.
		ByteSequence result = sequence.subSequence(globalOffset - sequence.offset, byteCount, name);
		globalOffset += byteCount;
		return result;
	}

	public Mark mark () { return new Mark(this, globalOffset); }

	public int getRemainingByteCount () { return limit - globalOffset; }

	/**
	 * @return how many bytes have been read since the stream was created
	 */
	public int getReadOffset () { return globalOffset - startOffset; }

	ByteStream (ByteSequence sequence)
	{
		this.sequence = sequence;
		startOffset = globalOffset = sequence.offset;
		limit = sequence.offset + sequence.length;
	}

	/**
	 * mark is an absolute array position, and the result holds the bytes from there up to the
	 * current position.
	 */
	ByteSequence getMarkedBytesFrom (int mark) { return sequence.subRange(mark - sequence.offset, globalOffset - sequence.offset); }

	private int readIntN (String name, int byteCount) throws FormatException
	{
		isReadable(name, byteCount);

		int value = 0;

		// Big-endian: bytes 0x01 0x02 give 258, and masking keeps each byte unsigned before
		// shifting.
		while (byteCount-- > 0)
			value = value << 8 | sequence.data[globalOffset++] & 0xFF;

		return value;
	}

	/**
	 * Throws before any byte is consumed, so the position is unchanged on failure.
	 */
	private void isReadable (String name, int byteCount) throws FormatException
	{
		int remaining = getRemainingByteCount();
		if (byteCount <= remaining) return;

		throw new FormatException(
				globalOffset, sequence, "Malformed " + name + ", required " + byteCount + " bytes but only " + remaining + " left", null);
	}

	final ByteSequence sequence;

	private final int startOffset;
	private int globalOffset;
	private int limit;

}
