/*
 * Tells whether a string contains any of a fixed set of substrings, compared case-sensitively;
 * make hands out the shared NO_MATCH instance, which always answers false, when
 * ArraysUtils.containsElements rejects the array.
 */
package valvirel.core.utils;

public class TextMatcherBySubstringCaseSensitive {

    public static final TextMatcherBySubstringCaseSensitive NO_MATCH = new TextMatcherBySubstringCaseSensitive() {
        @Override
        public boolean matches(String string) {
            return false;
        }
    };

    public static TextMatcherBySubstringCaseSensitive make(String[] allowedSubstrings) {
        return ArraysUtils.containsElements(allowedSubstrings) ? new TextMatcherBySubstringCaseSensitive(allowedSubstrings) : NO_MATCH; 
    }

    private final String[] allowedSubstrings;

    private TextMatcherBySubstringCaseSensitive() {
        allowedSubstrings = new String[] {};
    }

    private TextMatcherBySubstringCaseSensitive(String[] allowedSubstrings) {
        // The caller's array is kept as is, so later changes to it change what matches.
        this.allowedSubstrings = allowedSubstrings;
    }

    public boolean matches(String string) {
        for (String substring : allowedSubstrings) {
            // An empty substring matches every string, since contains("") is true.
            if (string.contains(substring)) {
                return true;
            }
        }

        return false;
    }
}
