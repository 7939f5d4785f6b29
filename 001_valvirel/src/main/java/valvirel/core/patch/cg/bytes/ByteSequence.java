/*
 * A named, immutable view onto a range of a shared byte array. Subsequences point at the same
 * array with their own offset and length and remember their parent, so messages can show where a
 * slice sits within its ancestors. Streams opened on a sequence read through it, and
 * FormatException uses the package-private helpers to print hex context and the hierarchy.
 * Equality and hashing depend only on the bytes in the window.
 */
package valvirel.core.patch.cg.bytes;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import valvirel.core.utils.StringUtils;

public final class ByteSequence implements Bytes
{
	public ByteSequence (byte [] data) { this(data, DEFAULT_NAME); }

	public ByteSequence (byte [] data, String name) { this(data, 0, data.length, name, null); }

	public ByteSequence subSequence (int offset, int length) { return subSequence(offset, length, null); }

	/**
	 * Offsets given here are local to this sequence, and the new view stores them as absolute
	 * positions in the shared array.
	 */
	public ByteSequence subSequence (int offset, int length, String name)
	{
		if (offset < 0 || offset > this.length)
			throw new IllegalArgumentException("Local subsequence offset " + offset + " is out of range (0, " + this.length + ")");

		if (length < 0 || length > this.length - offset)
			throw new IllegalArgumentException(
					"Subsequence length " + length + " is out of range (0, " + (this.length - offset) + ")");

		return new ByteSequence(data, this.offset + offset, length, name, this);
	}

	public ByteSequence subRange (int start, int end) { return subRange(start, end, null); }

	/**
	 * Takes a local start and an exclusive end, so subRange(2, 5) on a sequence at array offset 10
	 * yields a 3-byte view at offset 12.
	 */
	public ByteSequence subRange (int start, int end, String name)
	{
		if (start < 0 || start > length) throw new IllegalArgumentException("Start local offset " + start + " is out of range (0, " + length + ")");
		if (end < start || end > length) throw new IllegalArgumentException("End local offset " + end + " is out of range (" + start + ", " + length + ")");
		return new ByteSequence(data, offset + start, end - start, name, this);
	}

	public ByteStream openStream () { return new ByteStream(this); }

	public int byteAt (int index)
	{
		if (index < 0 || index >= length)
			throw new IllegalArgumentException("Invalid byte offset " + index + ", should be in range (0, " + (length - 1) + ")");

		return data[offset + index];
	}

	/**
	 * readUTF expects a two-byte length prefix followed by modified UTF-8, and any byte left after
	 * it makes the sequence invalid.
	 */
	public String asUtf8String () throws FormatException {
		ByteArrayInputStream input = new ByteArrayInputStream(data, offset, length);

		try {
			DataInputStream stream = new DataInputStream(input);

			try {
				String value = stream.readUTF();
				if (stream.read() >= 0) throw new FormatException(offset, this, "Invalid UTF-8 string (trailing bytes)", null);
				return value;
			}
			catch (IOException e) {
				throw new FormatException(offset, this, "Invalid UTF-8 strintg", e);
			}
			finally {
				try {
					stream.close();
				}
				catch (IOException e) {
				}
			}
		}
		finally {
			try {
				input.close();
			}
			catch (IOException e) {
			}
		}

	}

	@Override
	public int getByteCount () { return length; }

	@Override
	public void copyTo (byte [] bytes, int offset) { System.arraycopy(data, this.offset, bytes, offset, length); }

	@Override
	public int hashCode () {
		// Zero marks the cache as empty; the loop is the Arrays.hashCode recipe applied to the
		// window's signed bytes.
		if (cachedHashCode != 0) return cachedHashCode;
		int hash = 1;

		for (int end = offset + length, i = offset; i < end; ++i) {
			hash = 31 * hash + data[i];
		}

		cachedHashCode = hash;
		return hash;
	}

	@Override
	public boolean equals (Object obj)
	{
		if (this == obj) return true;
		if (! (obj instanceof ByteSequence)) return false;
		ByteSequence s = (ByteSequence) obj;

		// Names, offsets and parents are ignored, so two views with equal bytes are equal.
		if (length != s.length) return false;

		for (int end = offset + length, i = offset, j = s.offset; i < end; ++i, ++j) {
			if (data[i] != s.data[j]) return false;
		}

		return true;
	}

	@Override
	public String toString () {
		StringBuilder buffer = new StringBuilder(ONE_LINER);

		appendName(buffer);

		buffer.append("(offset=").append(offset).append(",len=").append(length);
		if (length > 0) buffer.append(",content=0x");
		appendContentAsHex(buffer, data, offset, length);
		buffer.append(')');
		appendHierarchy(buffer);

		return buffer.toString();
	}

	private ByteSequence (byte [] data, int offset, int length, String name, ByteSequence parent)
	{
		this.data = data;
		this.offset = offset;
		this.length = length;
		this.name = StringUtils.isBlank(name) ? DEFAULT_NAME : name;
		this.parent = parent;
	}

	/**
	 * point is an absolute array index, and the length runs to the end of this window; at most 16
	 * bytes are printed.
	 */
	void appendSubSequenceAt (StringBuilder buf, int point) { appendContentAsHex(buf, data, point, length - (point - offset)); }

	boolean isInterestingContext () { return parent != null || hasUserProvidedName(); }

	void appendName (StringBuilder buf) { buf.append(name); }

	void appendHierarchy (StringBuilder buf)
	{
		if (parent == null) return;

		// Walks toward the root, appending each level's offset within its parent, and the parent's
		// name if it is named or itself nested. A view at 4 inside a nested view "code" at 10 of
		// an unnamed root prints "@4 in code@10".
		for (ByteSequence s = this, p; s.parent != null; s = p) {
			p = s.parent;
			buf.append("@").append(s.offset - p.offset);

			if (p.parent != null || p.hasUserProvidedName()) {
				buf.append(" in ");
				p.appendName(buf);
			}
		}
	}

	private static void appendContentAsHex (StringBuilder buf, byte [] data, int offset, int length)
	{
		int count = Math.min(length, 16);

		for (int end = offset + count, i = offset; i < end; ++i) {
			byte value = data[i];
			// Masking after the shift removes sign extension, so the byte -1 becomes "FF".
			buf.append(HEX_ALPHABET.charAt(value >> 4 & 0x0F)).append(HEX_ALPHABET.charAt(value & 0x0F));
		}

		if (count < length) buf.append("...");
	}

	/**
	 * Compares identity with the private default instance, so a caller's name spelled like the
	 * default still counts as provided.
	 */
	private boolean hasUserProvidedName () { return name != DEFAULT_NAME; }

	final byte [] data;
	final int offset;
	final int length;

	private final String name;
	private final ByteSequence parent;

	private int cachedHashCode;


	private static final String DEFAULT_NAME = new String("ByteSequence");
	private static final int ONE_LINER = 80;
	private static final String HEX_ALPHABET = "0123456789ABCDEF";
}
