package valvirel.core.utils;

public class WindowsFileSystem {

	/**
	 *	Detects a Windows short file name of the form
	 *		*\ABCDEF~1.*  or  *\ABCDEF~1\*  or  *\ABCDEF~1
	 * Where * is the path around the file, and ABCDEF are exactly six characters
	 * that are not path separators. The name either starts the string or follows
	 * a separator, and the digit after '~' is followed by '.', a separator or
	 * the end of the string.
	 */
	public static boolean containsWindowsShortFilename(String uriPath) {
		if (StringUtils.isBlank(uriPath)) return false;

		// indexOf starting after position 5
		// because "*\ABCDEF~1.*" should have at least 6 characters before '~'
		int len = uriPath.length();
		int lastIndex = len - 1;
		// Starting at 5 makes the first search begin at index 6. That is the earliest '~' with six
		// name characters before it.
		int tilda = 5; 
		// A '~' as the last character ends the loop, since no digit can follow it.
		while ((tilda = uriPath.indexOf('~', tilda+1)) > 0 // start from 6
				&& tilda < lastIndex) {
			int afterTilda = tilda+1;
			if (Character.isDigit(uriPath.charAt(afterTilda))) {
				// The end of the string counts like '.'. For "ABCDEF~1", tilda is 6 and afterTilda
				// is the last index.
				char d = afterTilda == lastIndex ? '.' : uriPath.charAt(afterTilda+1); // check if "*\ABCDEF~1", "*\ABCDEF~1." or "*\ABCDEF~1<separator>"
				if ((d == '.' || FilePathSeparators.isPathSeparator(d)) &&
					(tilda == 6 || FilePathSeparators.isPathSeparator(uriPath.charAt(tilda-7))) &&
					!FilePathSeparators.isPathSeparator(uriPath.charAt(tilda-1)) &&
					!FilePathSeparators.isPathSeparator(uriPath.charAt(tilda-2)) &&
					!FilePathSeparators.isPathSeparator(uriPath.charAt(tilda-3)) &&
					!FilePathSeparators.isPathSeparator(uriPath.charAt(tilda-4)) &&
					!FilePathSeparators.isPathSeparator(uriPath.charAt(tilda-5)) &&
					!FilePathSeparators.isPathSeparator(uriPath.charAt(tilda-6)))
					// the six chars before tilda are not separators
					return true;
			}
		}
		return false;
	}

}
