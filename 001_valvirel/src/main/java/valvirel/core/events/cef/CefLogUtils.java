/*
 * Quotes a string CSV-style: quotes are doubled, and the string is wrapped in quotes if it held a
 * quote, comma or newline, so a"b becomes "a""b" and abc stays abc.
 */
package valvirel.core.events.cef;

public final class CefLogUtils
{
    public static String encodeSpecialCharacters(String str)
    {
        boolean hasSpecialChars = false;
        if (str.contains("\""))
        {
            str = str.replace("\"", "\"\"");
            hasSpecialChars = true;
        }
        hasSpecialChars |= str.contains(",") || str.contains("\n");
        if (hasSpecialChars)
        {
            return '"' + str + '"';
        }
        else
        {
            return str;
        }
    }
}
