package valvirel.core.utils;

/**
 * Methods that search byte arrays.
 */
public class ByteUtils
{
	public static final int NOT_FOUND= -1;

	public static boolean contains(byte[] content,byte[] searchTerm)
	{
		if(indexOf(content,searchTerm,0)>NOT_FOUND) return true;
		return false;
	}

	public static boolean contains(byte[] content,byte[] searchTerm,int fromIndex)
	{
		if(indexOf(content,searchTerm,fromIndex)>NOT_FOUND) return true;
		return false;
	}

	/**
	 * Checks whether content, after skipping leading whitespace, starts with searchTerm.
	 */
	public static boolean startsWith(byte[] content,byte[] searchTerm)
	{
		if(content==null) return false;
		// A searchTerm longer than content can never match, even before whitespace is skipped.
		if(searchTerm.length>content.length) return false;
		// With equal lengths no whitespace can be skipped, so only an exact match counts.
		if(searchTerm.length==content.length) return matches(searchTerm,0,content);
		// Example: content "  ab" and searchTerm "ab": indexes 0 and 1 are skipped and index 2
		// matches.
		for (int index= 0; index<content.length; index++)
		{
			// Skipped whitespace counts against the length, so a term that no longer fits fails
			// here.
			if(index+searchTerm.length>content.length) return false;

			if(isWhitespace(content[index]))
				continue;

			// Only the first non-whitespace position is tried; the search does not go on past it.
			return matches(content,index,searchTerm);
		}
		return false;
	}

	/**
	 * Returns the first index
	 * at which searchTerm occurs in content.
	 */
	public static int indexOf(byte[] content,byte[] searchTerm)
	{
		return indexOf(content,searchTerm,0);
	}

	public static int indexOf(byte[] content,byte[] searchTerm,int fromIndex)
	{
		if(content==null) return NOT_FOUND;
		if(searchTerm.length>content.length) return NOT_FOUND;
		// With equal lengths the only possible match position is 0.
		if(searchTerm.length==content.length) return matches(searchTerm,0,content) ? 0 : NOT_FOUND;
		for (int index= fromIndex; index<content.length; index++)
		{
			// Stops once fewer bytes remain than searchTerm holds, so matches never reads past the
			// end.
			if(index+searchTerm.length>content.length) return NOT_FOUND;
			if(matches(content,index,searchTerm)) return index;
		}
		return NOT_FOUND;
	}

	public static int lastIndexOf(byte[] content,byte[] searchTerm)
	{
		if(content==null) return NOT_FOUND;
		if(searchTerm.length>content.length) return NOT_FOUND;
		if(searchTerm.length==content.length) return matches(searchTerm,0,content) ? 0 : NOT_FOUND;
		// Starts at the last position where searchTerm still fits and moves backward, so the
		// highest match wins.
		for(int i=content.length-searchTerm.length;i >= 0; i--) if(matches(content,i,searchTerm)) return i;
		return NOT_FOUND;
	}

	/**
	 * Checks whether searchTerm occurs in content at the given index.
	 */
	private static boolean matches(byte[] content,int index,byte[] searchTerm)
	{
		// The caller must ensure index+searchTerm.length <= content.length; there is no bounds
		// check here.
		for(int si=0;si<searchTerm.length;si++) if(content[index+si]!=searchTerm[si]) return false;
		return true;
	}

	/**
	 * Finds the next non-whitespace index in the byte array.
	 */
	public static int nextNonWhitespaceIndex(byte[] content,int index)
	{
		if(content==null) return NOT_FOUND;
		// Returns NOT_FOUND for null content or when only whitespace remains from index on.
		for(int i=index;i<content.length;i++) if(isWhitespace(content[i])==false) return i;
		return NOT_FOUND;
	}

	/**
	 * Checks whether a byte is a whitespace character.
	 */
	public static boolean isWhitespace(byte whitespace)
	{
		return Whitespace.isWhitespace(whitespace);
	}

	/**
	 * Checks whether all the bytes are whitespace.
	 * Returns true
	 * if all are whitespace, otherwise false.
	 */
	public static boolean isWhitespace(byte[] source)
	{
		return Whitespace.isWhitespace(source);
	}

	private static class Whitespace
	{
		/**
		 * getBytes() encodes with the platform default charset; only the first byte is kept.
		 */
		private static final byte SPACE=" ".getBytes()[0];
		private static final byte NL=  "\n".getBytes()[0];
		private static final byte CR=  "\r".getBytes()[0];
		private static final byte TAB= "\t".getBytes()[0];
		private static final byte FORM_FEED= "\f".getBytes()[0];
		/**
		 * Java has no escape for vertical tab, so its byte is written directly.
		 */
		private static final byte VTAB= 0x0b;

		/**
		 * Tells whether a byte is a whitespace character.
		 */
		private static boolean isWhitespace(byte whitespace)
		{
			return SPACE==whitespace
					|| NL==whitespace
					|| CR==whitespace
					|| TAB==whitespace
					|| FORM_FEED==whitespace
					|| VTAB==whitespace;
		}

		/**
		 * Returns true if source is null or all of its bytes are whitespace.
		 */
		private static boolean isWhitespace(byte[] source)
		{
			if(source==null) return true;
			for(byte b : source) if(isWhitespace(b)==false) return false;
			return true;
		}
	}

	/**
	 * Bytes as an int.
	 *
	 * @param b Bytes to make integer from.
	 *
	 * @return <code>b</code> as integer.
	 */
	public static int intValue( byte[] b ) {
		// Big-endian: b[0] is the most significant byte, e.g. {0,0,1,2} gives 258. The & 0xff
		// stops negative bytes from sign-extending.
		return ( ( b[ 0 ] & 0xff ) << 24 ) | ( ( b[ 1 ] & 0xff ) << 16 ) | ( ( b[ 2 ] & 0xff ) << 8 ) | ( ( b[ 3 ] & 0xff ) << 0 );
	}

	public static int intValue( byte[] b, int offset ) {
		// Same big-endian order starting at offset; needs offset+3 < b.length.
		return ( ( b[ offset ] & 0xff ) << 24 ) | ( ( b[ offset + 1 ] & 0xff ) << 16 ) | ( ( b[ offset + 2 ] & 0xff ) << 8 ) | ( ( b[ offset + 3 ] & 0xff ) << 0 );
	}
}
