/*
 * Static helpers the lexer uses over a DataWrapper: skipping whitespace and testing for ASCII
 * letters.
 */
package valvirel.core.lexer;

import valvirel.core.utils.StringUtils;

public final class LexerUtils {

	/**
	 * Returns the first non-whitespace index at or after offset, or end if there is none.
	 */
	public static int skipWhitespace(final DataWrapper result, int offset) {
		final int x = result.end;
		while (offset < x) {
			if (!isWhitespace(result, offset)) {
				break;
			} else {
				offset++;
			}
		}
		return offset;
	}

	public static boolean isWhitespace(final DataWrapper result, final int offset) {
		final char ch = result.charAt(offset);
		return StringUtils.isWhitespace(ch);
	}

	public static boolean isAsciiLetter(final char c) {
		// The char cast makes values below the letter range wrap to large numbers, so one
		// comparison tests each range; '@' minus 'A' becomes 65535 and fails.
		if ((char) (c - 'a') < 26) {
			return true;
		} else if ((char) (c - 'A') < 26) {
			return true;
		} else {
			return false;
		}
	}
}
