/*
 * Computes a String's hash code with the standard formula, h = 31*h + c for each character, by
 * reading the string's internal storage directly rather than calling hashCode. It picks the layout
 * that StringInternals reports: a char array with optional offset and count fields, or a byte
 * array coded as Latin-1 or UTF-16. Each branch produces the same value the public hashCode
 * formula gives for that content.
 */
package valvirel.core.tainting;

import valvirel.core.utils.StringInternals;
import valvirel.core.utils.UnsafeUtils;

/**
 * Computes the hashcode of {@link String}s directly from their internal representation.
 */
class HashcodeHelper {

	static int computeHashCode(final String s) {
		if (StringInternals.CHAR_CODED_STRING) {
			return charHashCode(s);

		} else if (StringInternals.isLatin1Coded(s)) {
			return latin1HashCode(s);

		} else {
			return utf16HashCode(s);
		}
	}

	/**
	 * OpenJDK hash code calculation.
	 */
	private static int charHashCode(final String s) {
		final char[] value = (char[]) UnsafeUtils.getObject(s, StringInternals.STRING_VALUE_OFFSET);
		final long offset = StringInternals.STRING_OFFSET_OFFSET;

		// A negative field offset means the runtime has no offset field, so the hash starts at
		// index 0.
		int off = offset < 0 ? 0 : UnsafeUtils.getInt(s, offset);

		final long count = StringInternals.STRING_COUNT_OFFSET;
		// len is an end index, not a length: offset plus count, or the whole array when there is
		// no count field.
		final int len = count < 0 ? value.length : off + UnsafeUtils.getInt(s, count);

		int h = 0;
		for (int i = off; i < len; i++) {
			// (h << 5) - h equals 31 * h. Example for "ab": h = 97, then 97*31 + 98 = 3105.
			h = (h << 5) - h + value[i];
		}

		return h;
	}

	/**
	 * OpenJDK hash code calculation.
	 */
	private static int latin1HashCode(final String s) {
		final byte[] value = StringInternals.getByteValue(s);

		int h = 0;
		for (final byte v : value) {
			// Masking with 0xff reads the byte as unsigned, so a byte 0xE9 adds 233 rather than
			// -23.
			h = 31 * h + (v & 0xff);
		}

		return h;
	}

	/**
	 * OpenJDK hash code calculation.
	 */
	private static int utf16HashCode(final String s) {
		final byte[] value = StringInternals.getByteValue(s);

		int h = 0;
		// Each UTF-16 char takes two bytes, so the char count is half the array length.
		for (int i = 0, len = value.length >> 1; i < len; i++) {
			h = 31 * h + StringInternals.getUtf16Char(value, i);
		}

		return h;
	}
}
