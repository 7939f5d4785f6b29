package valvirel.core.utils;

/**
 * Static class that adds helper utilities to {@link String} escaping.
 * </p>
 */
public class StringEscapeUtils {

    /** Escape character **/
    static final char ESCAPE_CHARACTER = '\\';
    /**
     * The same escape character as a one-character String, for String-based APIs.
     */
    static final String ESCAPE_CHARACTER_STRING = "\\";
    /** Escaped escape character **/
    static final String ESCAPED_ESCAPE_CHARACTER = "\\\\";

    /**
     * Tells whether the given character is escaped with a back slash character when accommodated in the given string.
     * </p>
     *
     * @param str string containing the character to process
     * @param charIndex index of the character to process
     *
     * @return true if the given character is escaped with a back slash character
     * when accommodated in the given string
     */
    public static boolean isCharEscapedAtIndex(String str, int charIndex) {

        // An odd run of backslashes means the last one escapes this character. In the string a\\n,
        // two backslashes stand before n, so n is not escaped.
        return countEscapeCharactersFromIndexBackwards(str, charIndex) % 2 == 1;

    }

    /**
     * Counts the number of consecutive escape characters starting at the given index and going backwards.
     * </p>
     *
     * @param str string containing the character to process
     * @param charIndex index where to start looking backwards
     * for consecutive escape characters
     *
     * @return the number of consecutive escape characters before the given index
     */
    private static int countEscapeCharactersFromIndexBackwards(String str, int charIndex) {

        int escapeCount = 0;

        // The loop stops at index 0 or at the first character that is not a backslash. A charIndex
        // of 0 always gives 0.
        for (int i = charIndex - 1; i >= 0 && str.charAt(i) == ESCAPE_CHARACTER; i--) {
            escapeCount++;
        }

        return escapeCount;

    }
}
