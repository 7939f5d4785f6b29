package valvirel.core.patch.cg.bytes;

/**
 * A position of a {@link ByteStream}: names where a malformed item starts and gives the bytes read since.
 */
public final class Mark
{
	/**
	 * @return the bytes read from the stream between this mark and the stream's current position
	 */
	public ByteSequence getMarkedBytes () { return stream.getMarkedBytesFrom(startOffset); }

	Mark (ByteStream stream, int startOffset)
	{
		this.stream = stream;
		this.startOffset = startOffset;
	}

	final ByteStream stream;
	final int startOffset;
}
