/*
 * An IOException that carries the absolute offset where parsing failed and the byte sequence being
 * read. Its message appends the reason, then up to 16 bytes from that offset in hex when any
 * remain. For named or nested sequences it also adds the local offset and the sequence's
 * hierarchy.
 */
package valvirel.core.patch.cg.bytes;

import java.io.IOException;

public class FormatException extends IOException
{
	public FormatException (Mark mark, String reason) { this(mark.startOffset, mark.stream.sequence, reason, null); }

	public FormatException (Mark mark, String reason, Throwable cause) { this(mark.startOffset, mark.stream.sequence, reason, cause); }

	@Override
	public String getMessage () {
		StringBuilder buffer = new StringBuilder();

		buffer.append(reason).append(" (offset=").append(globalOffset);
		// Skipped at the end of the data, where there is nothing to show.
		if (globalOffset < underlyingBytes.offset + underlyingBytes.getByteCount()) {
			buffer.append(",lookingAt=0x");
			underlyingBytes.appendSubSequenceAt(buffer, globalOffset);
		}
		buffer.append(')');

		if (underlyingBytes.isInterestingContext()) {
			buffer.append(" @").append(globalOffset - underlyingBytes.offset).append(" in ");
			underlyingBytes.appendName(buffer);
			underlyingBytes.appendHierarchy(buffer);
		}

		return buffer.toString();
	}

	FormatException (int globalOffset, ByteSequence underlyingBytes, String reason, Throwable cause)
	{
		super(cause);
		this.globalOffset = globalOffset;
		this.underlyingBytes = underlyingBytes;
		this.reason = reason;
	}

	private final int globalOffset;
	private final ByteSequence underlyingBytes;
	private final String reason;

	private static final long serialVersionUID = 1l;
}
