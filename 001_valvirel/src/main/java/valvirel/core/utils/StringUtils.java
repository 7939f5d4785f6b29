package valvirel.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Static class with useful String utilities.
 * </p>
 * @see {@link StringUtils#joinNoEmptyValues(Object[], String)} for joining.
 * </p>
 */
public final class StringUtils {

    /**
     * The empty string.
     * </p>
     */
    public static final String BLANK = "";

    /**
     * Tells whether all the characters in the String fit in 8 bits (i.e. are at most 255).
     * </p>
     *
     * @param str
     *            input String
     * @return true if all characters are at most 255, else false
     */
    public static boolean isAllASCII(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) > 255) {
                return false;
            }
        }

        return true;
    }

    /**
     * Version of join() that skips null or empty input values.
     *
     * @see #join(CharSequence, CharSequence[])
     */
    public static <T> String joinNoEmptyValues(T[] input, String separator) {
        StringBuilder sb = new StringBuilder();

        String currSeparator = "";
        for (T item : input) {
            if (item != null) {
                String itemStr = item.toString();
                if (itemStr.length() != 0) {
                    sb.append(currSeparator).append(itemStr);
                    currSeparator = separator;
                }
            }
        }

        return sb.toString();
    }

    /**
     * Creates a string containing the given CharSequences separated by the given delimiter.
     */
    public static String join(CharSequence delimiter, CharSequence[] tokens) {
        if (delimiter == null) {
            throw new NullPointerException();
        }

        StringBuilder sb = new StringBuilder();
        for (CharSequence s : tokens) {
            if (sb.length() > 0) {
                sb.append(delimiter);
            }
            sb.append(s);
        }

        return sb.toString();
    }

    /**
     * Joins the given <code>input</code> elements with the <code>separator</code> string.
     * </p>
     *
     * @param input
     *            Input elements to join
     * @param separator
     *            the input elements in the resulting String will be separated with this separator
     * @return the resulting joined String
     */
    public static <T> String join(T[] input, String separator) {
        StringBuilder elements = new StringBuilder();
        for (T element : input) {
            elements.append(separator).append(element == null ? "" : element.toString());
        }

        if (elements.length() > 0) {
            elements.delete(0, separator.length());
        }
        
        return elements.toString();
    }

    /**
     * Joins the contents of the given <code>collection</code> with <code>separator</code> string.
     * </p>
     *
     * @param collection
     *            Collection of elements to join
     * @param separator
     *            the input elements in the resulting String will be separated with this separator
     * @return the resulting joined String
     */
    public static String join(Collection<?> collection, String separator) {

        Object[] elements = collection.toArray();
        return join(elements, separator);
    }

    /**
     * Tells if the given string contains an unsigned integer value.
     * </p>
     *
     * @param str
     *            string to inspect
     *
     * @return true if the given string contains an unsigned integer value, else false
     */
    public static boolean isUnsignedInteger(String str) {

        return str != null && str.length() != 0 && containsIntegersFrom(str, 0);
    }

    /**
     * Tells if the given string can be parsed into a signed integer value.
     * </p>
     *
     * @param str
     *            string to inspect
     *
     * @return true if the given string can be parsed into a signed integer value, else false
     */
    public static boolean isSignedInteger(String str) {

        if (str == null || str.length() == 0) {
            return false;
        }

        char firstChar = str.charAt(0);

        if (firstChar == '-' || firstChar == '+') {
            // check if non-integer characters follow the the - or + signs
            if (str.length() == 1) {
                return false;
            }

            return containsIntegersFrom(str, 1);
        } else {
            // no sign as prefix - it's a "simple" integer
            return containsIntegersFrom(str, 0);
        }
    }

    /**
     * Tells if the given string contains integers from the given starting position.
     * </p>
     *
     * @param str
     *            string to inspect
     * @param startIndex
     *            start index to start checking for integers (0-based)
     *
     * @return true if the given string contains integers from the given starting position, else false
     */
    private static boolean containsIntegersFrom(String str, int startIndex) {

        int length = str.length();

        for (int i = startIndex; i < length; i++) {
            char ch = str.charAt(i);
            if (!Character.isDigit(ch)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Tells if the given input is not a null reference and non-empty (length > 0).
     * </p>
     * 
     * @param input
     *            Input string
     * @return true if <code>input</code> is not a null reference and non-empty, else false
     */
    public static boolean isNotNullAndNotEmpty(CharSequence input) {
        return !isNullOrEmpty(input);
    }

    /**
     * Tells if the given input is a null reference or empty (length zero).
     * </p>
     * 
     * @param str
     *            Input string
     * @return true if <code>input</code> is a null reference or empty, else false
     */
    public static boolean isNullOrEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * Tells if the given character is a space, tab, line feed, carriage return, form feed or vertical tab.
     * </p>
     * 
     * 
     * @param ch
     *            character to check
     * @return true, if is white space
     */
    public static boolean isWhitespace(char ch) {
        return ch == ' ' || ch == '\r' || ch == '\f' || ch == '\n' || ch == '\t' || ch == '\u000b';
    }

    /**
     * Tells if the given character is newline.
     * </p>
     * 
     * @param ch
     *            character to check
     * @return true if <code>ch</code> is newline, else false
     */
    public static boolean isNewLine(char ch) {
        return ch == '\r' || ch == '\n';
    }

    /**
     * Trims all occurrences of given char from the <code>str</code>.
     * </p>
     * 
     * @param str
     *            input String
     * @param c
     *            char to trim
     * @return trimmed String
     */
    public static String trimCharacter(String str, char c) {
        if (isNullOrEmpty(str))
            return str;

        int start = 0;
        int end = str.length();
        int len = str.length();

        while ((start < len) && (str.charAt(start) == c)) {
            start++;
        }
        while ((start < end) && (str.charAt(end - 1) == c)) {
            end--;
        }

        return str.substring(start, end);
    }

    /**
     * Trim suffix character the specified <code>input</code> String.
     * </p>
     * 
     * If <code>input</code> ends with <code>suffixCharacter</code>, this method takes care to trim all such
     * characters. Otherwise, the <code>input</code> is returned.
     * </p>
     * 
     * @param input
     *            input String
     * @param suffixCharacter
     *            <code>char</code> to trim
     * @return the <code>input</code> String without trailing <code>c</code> characters
     */
    public static String trimSuffixCharacter(String input, char suffixCharacter) {

        if (isNullOrEmpty(input)) {
            return input;
        }

        int i = 0;
        int len = input.length();
        while ((i < len) && (input.charAt(len - 1 - i) == suffixCharacter)) {
            i++;
        }

        if (i == 0) {
            return input;
        } else {
            return input.substring(0, len - i);
        }
    }

    /**
     * Surround each object <code>str</code> representation with <code>surroundWithString</code>.
     * </p>
     * Suppose you have the following collection:
     * <code>collection = {"longString", "anotherLongString", "shortStr"}</code> and
     * <code>surroundWithString = "|"</code>
     * </p>
     * <p>
     * This method invocation produces:
     * </p>
     * 
     * <pre>
     * returnValue[0] = "|longString|";
     * returnValue[1] = "|anotherLongString|";
     * returnValue[2] = "|shortStr|";
     * </pre>
     * 
     * @param collection
     *            Input collection
     * @param surroundWithString
     *            String to surround the elements of <code>collection</code> with
     * @return a collection of Strings surrounded by <code>surroundWithString</code>
     */
    public static List<String> surroundEach(Collection<?> collection, String surroundWithString) {

        List<String> surroundedCollection = new ArrayList<>(collection.size());

        for (Object elem : collection) {
            surroundedCollection.add(surroundWithString + elem + surroundWithString);
        }

        return surroundedCollection;
    }

    /**
     * Tells if the parameter contains only empty ({@link Character#isWhitespace(char)}) characters or null reference.
     * </p>
     * 
     * @param str
     *            string to check
     * @return true, if the parameter contains only whitespaces or <code>null</code> reference
     */
    public static boolean isBlank(CharSequence str) {

        if (isNullOrEmpty(str)) {
            return true;
        }

        int len = str.length();
        for (int i = 0; i < len; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Finds the first occurrence of a letter or a digit, starting at position <code>start</code>.
     * </p>
     * 
     * @param input
     *            The input String to search in
     * @param start
     *            The starting position in <code>input</code>
     * @return the index of the first occurrence of a letter or a digit. <code>-1</code> if not found.
     */
    public static int indexOfFirstLetterOrDigit(String input, int start) {

        int len = input.length();
        for (int i = start; i < len; i++) {
            if (Character.isLetterOrDigit(input.charAt(i))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Finds the index of the first occurrence of a whitespace character in the given <code>input</code>.
     * </p>
     * 
     * @param input
     *            The input String to search in
     * @return the index of the first occurrence of whitespace character, <code>-1</code> if not found in
     * <code>input</code>
     */
    public static int indexOfFirstWhitespace(String input) {

        int len = input.length();
        for (int i = 0; i < len; i++) {
            if (Character.isWhitespace(input.charAt(i))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * All Strings in the array are converted to lowercase and the underlying array is modified (strings are placed
     * "in place" of the underlying array).
     * </p>
     * 
     * @param strings
     *            input array of Strings
     */
    public static void toLowerCase(String[] strings) {

        for (int i = 0; i < strings.length; i++) {
            strings[i] = strings[i].toLowerCase();
        }
    }

    /**
     * Checks if {@code string} contains any control character at all.
     * </p>
     * 
     * @param str
     *            string to check
     * @return true if {@code string} contains control characters, else false
     */
    public static boolean containsCntrlCharacters(String str) {

        if (str == null) {
            return false;
        }

        int len = str.length();

        for (int i = 0; i < len; i++) {

            char c = str.charAt(i);
            if (CharacterUtils.isCntrl(c)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces all control characters occurrences in the given string with the specified <code>cntrlCharRepl</code>
     * </p>
     * 
     * @param str
     *            string to process
     * @param cntrlCharRepl
     *            replacement char
     * 
     * @return the <code>str</code> with replaced control characters
     */
    public static String replaceCntrlCharacters(String str, char cntrlCharRepl) {

        if (str == null) {
            return str;
        }

        char[] source = str.toCharArray();
        int length = source.length;

        for (int i = 0; i < length; i++) {

            char sourceChar = source[i];
            if (CharacterUtils.isCntrl(sourceChar)) {
                source[i] = cntrlCharRepl;
            }
        }

        return new String(source);
    }

    /**
     * Replaces all occurrences of {@code target} character with {@code repl} char in every string in the given
     * {@code strings} collection.
     * </p>
     * 
     * @param strings
     *            collection of strings to process
     * @param target
     *            target char to be replaced
     * @param repl
     *            replacement char
     * @return the <code>strings</code> collection for which every string doesn't contain <code>target</code> chars
     */
    static String[] replaceAllInAll(String[] strings, char target, char repl) {

        for (int i = 0; i < strings.length; i++) {
            strings[i] = strings[i].replace(target, repl);
        }

        return strings;
    }

    /**
     * Returns a substring of the given {@code str} string, from the beginning to, but not including the first
     * occurrence of the {@code toWhere} string.
     * </p>
     * <p>
     * <b>NB</b>: This method returns string if {@code str} is null or empty or {@code toWhere} string is not found
     * </p>
     * 
     * @param str
     *            string to process
     * @param toWhere
     *            substring to search for
     * @return a substring of the given {@code str} string, from the beginning to, but not including the first
     *         occurrence of the {@code toWhere} string
     */
    public static String substringTo(String str, String toWhere) {

        if (isNullOrEmpty(str) || isNullOrEmpty(toWhere)) {
            return str;
        }

        int indexOf = str.indexOf(toWhere);
        if (indexOf > -1) { // -1 means "string not found"
            return str.substring(0, indexOf);
        } else {
            return str;
        }
    }

    /**
     * Removes everything from the given string except Base64 encoding characters.
     * </p>
     * 
     * @param str
     *            string to trim
     * @return the input {@code str} containing only characters valid for Base64
     */
    public static String trimEverythingExceptBase64encoding(String str) {
        return str.replaceAll("[^A-Za-z0-9+/=]", "");
    }

    /**
     * Returns the length of the given string if the string is not null, else 0.
     * </p>
     * 
     * @param str
     *            Input string
     * @return length of <code>str</code> or zero if str is null
     */
    public static int length(String str) {
        return str == null ? 0 : str.length();
    }

    /**
     * Replaces multiple whitespaces with a single one (" ").
     * </p>
     * 
     * @param str
     *            string to process
     * @return the given {@code str} with replaced multiple whitespaces with a single one
     */
    public static String replaceWhitespacesWithSingleSpace(String str) {
        return str.replaceAll("[\\t\\n\\r\\s]+", " ");
    }
}
