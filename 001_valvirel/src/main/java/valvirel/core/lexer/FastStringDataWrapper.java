/*
 * Reads characters straight from the internal array of a wrapped String instead of going through
 * String methods. resetContentFields picks one of three layouts: a char array, a Latin-1 byte
 * array with one byte per char, or a byte array with two bytes per char. Every access method then
 * branches on whether cdata is set and on latinCoded. wrap must run first to set content and
 * bounds, and equals and hashCode compare case-insensitively from offset to end.
 */
package valvirel.core.lexer;

import valvirel.core.tainting.TaintData;
import valvirel.core.utils.StringInternals;

public final class FastStringDataWrapper extends StringDataWrapper {

	private char[] cdata;
	private byte[] bdata;
	private boolean latinCoded;

	@Override
	public final DataWrapper wrap(final String v, final int start, final int end, final TaintData[] taintData) {
		this.start = start;
		this.offset = start;
		this.end = end;
		this.modified = false;
		this.setTaintData(taintData);
		this.data = v;
		resetContentFields(v);
		return this;
	}

	/**
	 * StringInternals.CHAR_CODED_STRING decides the layout; afterwards exactly one of cdata and
	 * bdata is non-null.
	 */
	private final void resetContentFields(final String v) {
		if (StringInternals.CHAR_CODED_STRING) {
			this.cdata = StringInternals.getCharValue(v);
			this.bdata = null;
			this.latinCoded = false;
		} else {
			this.cdata = null;
			this.bdata = StringInternals.getByteValue(v);
			this.latinCoded = StringInternals.isLatin1Coded(v);
		}
	}

	@Override
	public final int match(final int offset, final String str) {
		// Clamps the comparison to the chars left before end. The result is strLen on a full
		// match. On a mismatch it is 0 if more data follows the compared span, otherwise the
		// length of the matched prefix. With str "<script": remaining "<sx" gives 2, remaining
		// "<sxyzabcdef" gives 0, and remaining "<scr" gives 4.
		int strLen = str.length();
		if (strLen > end - offset) {
			strLen = end - offset;
		}

		if (cdata != null) {
			return matchChar(offset, str, strLen);
		} else if (latinCoded) {
			return matchLatin1(offset, str, strLen);
		} else {
			return matchUtf16(offset, str, strLen);
		}

	}

	private final int matchLatin1(final int offset, final String str, final int strLen) {
		final byte[] thisValue = this.bdata;
		for (int i = 0; i < strLen; i++) {
			if (getLatin1Char(thisValue, offset + i) != str.charAt(i)) {
				return strLen < end - offset ? 0 : i;
			}
		}
		return strLen;
	}

	private static final char getLatin1Char(final byte[] value, final int index) {
		return (char) (value[index] & 0xff);
	}

	private final int matchUtf16(final int offset, final String str, final int strLen) {
		final byte[] thisValue = this.bdata;
		for (int i = 0; i < strLen; i++) {
			if (getUtf16Char(thisValue, offset + i) != str.charAt(i)) {
				return strLen < end - offset ? 0 : i;
			}
		}
		return strLen;
	}

	/**
	 * Each char occupies the bytes at pos*2 and pos*2+1, joined using
	 * StringInternals.HI_BYTE_SHIFT and LO_BYTE_SHIFT.
	 */
	private static final char getUtf16Char(final byte[] value, int pos) {
		final byte b0 = value[pos<<1];
		final byte b1 = value[(pos<<1) + 1];
		return (char) ((b0 & 0xff) << StringInternals.HI_BYTE_SHIFT | (b1 & 0xff) << StringInternals.LO_BYTE_SHIFT);
	}

	private final int matchChar(final int offset, final String str, final int strLen) {
		final char[] thisValue = this.cdata;
		for (int i = 0; i < strLen; i++) {
			if (thisValue[offset + i] != str.charAt(i)) {
				return strLen < end - offset ? 0 : i;
			}
		}
		return strLen;
	}

	@Override
	public final int matchIgnoreCase(final int offset, final String str) {
		int strLen = str.length();
		if (strLen > end - offset) {
			strLen = end - offset;
		}

		if (cdata != null) {
			return matchIgnoreCaseChar(offset, str, strLen);
		} else if (latinCoded) {
			return matchIgnoreCaseLatin1(offset, str, strLen);
		} else {
			return matchIgnoreCaseUtf16(offset, str, strLen);
		}

	}

	private final int matchIgnoreCaseChar(final int offset, final String str, final int strLen) {
		final char[] thisValue = this.cdata;
		for (int i = 0; i < strLen; i++) {
			final int c0 = toLowerCase(thisValue[offset + i]);
			final int c1 = toLowerCase(str.charAt(i));
			if (c0 != c1) {
				return strLen < end - offset ? 0 : i;
			}
		}
		return strLen;
	}

	private final int matchIgnoreCaseLatin1(final int offset, final String str, final int strLen) {
		final byte[] thisValue = this.bdata;
		for (int i = 0; i < strLen; i++) {
			final int c0 = toLowerCase(getLatin1Char(thisValue, offset + i));
			final int c1 = toLowerCase(str.charAt(i));
			if (c0 != c1) {
				return strLen < end - offset ? 0 : i;
			}
		}
		return strLen;
	}

	private final int matchIgnoreCaseUtf16(final int offset, final String str, final int strLen) {
		final byte[] thisValue = this.bdata;
		for (int i = 0; i < strLen; i++) {
			final int c0 = toLowerCase(getUtf16Char(thisValue, offset + i));
			final int c1 = toLowerCase(str.charAt(i));
			if (c0 != c1) {
				return strLen < end - offset ? 0 : i;
			}
		}
		return strLen;
	}

	@Override
	public final char charAt(final int offset) {
		if (cdata != null) {
			return cdata[offset];
		} else if (latinCoded) {
			return getLatin1Char(bdata, offset);
		} else {
			return getUtf16Char(bdata, offset);
		}

	}

	@Override
	public final int indexOf(final char c, final int offset) {

		if (cdata != null) {
			return indexOfChar(c, offset);
		} else if (latinCoded) {
			return indexOfLatin1(c, offset);
		} else {
			return indexOfUtf16(c, offset);
		}

	}

	private final int indexOfChar(final char c, final int offset) {
		final int x = end;
		final char[] thisValue = this.cdata;
		for (int i = offset; i < x; i++) {
			if (thisValue[i] == c) {
				return i;
			}
		}
		return -1;
	}

	private final int indexOfLatin1(final char c, final int offset) {
		final int x = end;
		final byte[] thisValue = this.bdata;
		for (int i = offset; i < x; i++) {
			if (getLatin1Char(thisValue, i) == c) {
				return i;
			}
		}
		return -1;
	}

	private final int indexOfUtf16(final char c, final int offset) {
		final int x = end;
		final byte[] thisValue = this.bdata;
		for (int i = offset; i < x; i++) {
			if (getUtf16Char(thisValue, i) == c) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public final int hashCode() {
		if (cdata != null) {
			return hashCodeChar();
		} else if (latinCoded) {
			return hashCodeLatin1();
		} else {
			return hashCodeUtf16();
		}

	}

	private final int hashCodeChar() {
		final int pos = offset;
		final int c = toLowerCase(cdata[pos]);
		return (c << (end - pos)) << (c - 'a');
	}

	private final int hashCodeLatin1() {
		final int pos = offset;
		final int c = toLowerCase(getLatin1Char(bdata, pos));
		return (c << (end - pos)) << (c - 'a');
	}

	private final int hashCodeUtf16() {
		final int pos = offset;
		final int c = toLowerCase(getUtf16Char(bdata, pos));
		return (c << (end - pos)) << (c - 'a');
	}

	@Override
	public final boolean equals(final Object anObject) {
		if (anObject == this) {
			return true;
		}

		// Only the part from offset to end is compared, against the other wrapper's part from its
		// own offset; the lengths must first agree through available().
		if (anObject instanceof DataWrapper) {
			final int fromIndex = offset;
			final int toIndex = end;
			final DataWrapper anotherString = (DataWrapper) anObject;
			final int srcLen = toIndex - fromIndex;
			if (srcLen != anotherString.available()) {
				return false;
			}
			int src = fromIndex;
			if (cdata != null) {
				return equalsChar(anotherString, src, toIndex);
			} else if (latinCoded) {
				return equalsLatin1(anotherString, src, toIndex);
			} else {
				return equalsUtf16(anotherString, src, toIndex);
			}

		}
		return false;
	}

	private final boolean equalsChar(final DataWrapper anotherString, int src, final int toIndex) {
		final char[] value = this.cdata;
		// The other wrapper is read through charAt, so it may use any layout.
		int dst = anotherString.offset;
		while (src < toIndex) {
			final int c0 = toLowerCase(value[src]);
			final int c1 = toLowerCase(anotherString.charAt(dst));
			if (c0 != c1) {
				return false;
			}
			src++;
			dst++;
		}
		return true;
	}

	private final boolean equalsLatin1(final DataWrapper anotherString, int src, final int toIndex) {
		final byte[] value = this.bdata;
		int dst = anotherString.offset;
		while (src < toIndex) {
			final int c0 = toLowerCase(getLatin1Char(value, src));
			final int c1 = toLowerCase(anotherString.charAt(dst));
			if (c0 != c1) {
				return false;
			}
			src++;
			dst++;
		}
		return true;
	}

	private final boolean equalsUtf16(final DataWrapper anotherString, int src, final int toIndex) {
		final byte[] value = this.bdata;
		int dst = anotherString.offset;
		while (src < toIndex) {
			final int c0 = toLowerCase(getUtf16Char(value, src));
			final int c1 = toLowerCase(anotherString.charAt(dst));
			if (c0 != c1) {
				return false;
			}
			src++;
			dst++;
		}
		return true;
	}

	@Override
	public void replace(final int offset, final String data) {
		// The cached arrays and layout flag belong to one particular String, so they are re-read
		// from data after super.replace; otherwise later reads would see the earlier string's
		// content.
		super.replace(offset, data);
		resetContentFields(this.data);
	}

}
