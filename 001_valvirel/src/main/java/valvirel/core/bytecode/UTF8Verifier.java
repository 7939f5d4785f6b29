/*
 * Checks that a byte range holds only 1-, 2- and 3-byte UTF-8 sequences, with no zero byte and no
 * 4-byte lead.
 */
package valvirel.core.bytecode;

public final class UTF8Verifier
{
	private static final byte CONTINUATION_BYTE = (byte) 0x80;
	private static final byte TWO_BYTE_ENCODING = (byte) 0xC0;
	private static final byte THREE_BYTE_ENCODING = (byte) 0xE0;
	private static final byte FOUR_BYTE_ENCODING = (byte) 0xF0;

	@SuppressWarnings("ConstantConditions")
	public static boolean verify( byte[] binary, int start, int end )
	{
		// s marks where the current sequence must end, so a lead whose sequence runs past end is
		// rejected before any byte past end is read: 0xE2 at end-2 gives s = end+1, which is
		// invalid.
		for (int i = start, e = end, s = start; i < e; i++)
			if ((binary[ i ] & ~0x7F) == 0)
			{
				/* null bytes are not valid */
				if (binary[ i ] == 0)
					return false;

				// 1 byte loaded
				s += 1;
			}
			else if ((binary[ i ] & ~0x1F) == TWO_BYTE_ENCODING)
			{
				s += 2;
				if (s > e)
					return false;

				if ((binary[ ++i ] & ~0x3F) != CONTINUATION_BYTE)
					return false;
			}
			else if ((binary[ i ] & ~0x0F) == THREE_BYTE_ENCODING)
			{
				s += 3;
				if (s > e)
					return false;

				if ((binary[ ++i ] & ~0x3F) != CONTINUATION_BYTE)
					return false;

				if ((binary[ ++i ] & ~0x3F) != CONTINUATION_BYTE)
					return false;
			}
			else
				return false; // we don't allow the use of more than 3 bytes in any character encoding

		return true;
	}
}
