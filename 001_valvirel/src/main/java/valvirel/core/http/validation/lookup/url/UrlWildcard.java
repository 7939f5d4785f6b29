/*
 * Parses a URL pattern with a leading and/or trailing star into a typed wildcard and matches URIs
 * against it. forPattern scans the string once, handling backslash escapes, and reports one of
 * four outcomes through WildcardResult: match all, error, plain URL, or a wildcard whose type
 * comes from where the stars sat. Equality and the cached hash cover both type and pattern, so
 * builders can merge targets that name the same wildcard.
 */
package valvirel.core.http.validation.lookup.url;

import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.URIUtils;

public final class UrlWildcard {
    private final UrlWildcardType wildcardType;
    private final String pattern;
    private final int hashCode;

    private UrlWildcard(UrlWildcardType wildcardType, String pattern) {
        this.wildcardType = wildcardType;
        this.pattern = pattern;
        // Both inputs are final, so the hash is computed once here and reused.
        this.hashCode = ObjectsUtils.hash(wildcardType, pattern);
    }

    boolean matches(String uri) {
        return wildcardType.matches(pattern, uri);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UrlWildcard that = (UrlWildcard) o;
        return wildcardType == that.wildcardType &&
                ObjectsUtils.equals(this.pattern, that.pattern);
    }


    public static WildcardResult forPattern(String uri) {
        // An empty string or the wildcard constant alone matches every URL; this check also keeps
        // charAt(0) below from failing on an empty string.
        if (uri.length() == 0 || URIUtils.ARMR_WILDCARD.equals(uri)) {
            return WildcardResult.MATCH_ALL;
        }

        StringBuilder patternBuilder = new StringBuilder();
        int i = 0;

        boolean leadingStar = uri.charAt(i) == '*';
        if (leadingStar) {
            i++;
        }

        boolean trailingStart = false;

        while (i < uri.length()) {
            switch (uri.charAt(i)) {
                // An escaped character is copied as plain text, so "a\*" yields the pattern "a*"
                // with no trailing star and ends as NON_WILDCARD.
                case '\\':
                    i++;

                    // The escape is kept at the end of the pattern; before a star, a backslash or any other
                    //  character only the character itself is written
                    if (i >= uri.length()) {
                        patternBuilder.append('\\');
                    }
                    if (i < uri.length()) {
                        patternBuilder.append(uri.charAt(i));
                        i++;
                    }
                    break;


                // A star is allowed only as the last character; "/a*b" returns ERROR at once.
                case '*':
                    if (i != uri.length() - 1) {
                        return WildcardResult.ERROR;
                    }
                    i++;
                    trailingStart = true;
                    break;

                default:
                    patternBuilder.append(uri.charAt(i));
                    i++;
            }
        }

        // Without a leading or trailing star the pattern is not a wildcard expression
        if (leadingStar) {
            if (trailingStart) {
                return WildcardResult.success(new UrlWildcard(UrlWildcardType.INFIX, patternBuilder.toString()));
            }
            return WildcardResult.success(new UrlWildcard(UrlWildcardType.PREFIX, patternBuilder.toString()));

        } else if (trailingStart) {
            return WildcardResult.success(new UrlWildcard(UrlWildcardType.SUFFIX, patternBuilder.toString()));
        }

        // Reached for text with no unescaped star, such as "/login", which the caller then treats
        // as an exact URL.
        return WildcardResult.NON_WILDCARD;
    }



    public static class WildcardResult {
        private final UrlWildcard uriWildcard;
        private final boolean isExplicitMatch;
        private final boolean isError;
        private final boolean isMatchAll;

        /**
         * Only results from success carry a wildcard; these shared constants have none, so
         * getWildcard throws on them.
         */
        static final WildcardResult NON_WILDCARD = new WildcardResult(null, true, false, false);
        static final WildcardResult MATCH_ALL = new WildcardResult(null, false, false, true);
        static final WildcardResult ERROR = new WildcardResult(null, false, true, false);

        private WildcardResult(UrlWildcard uriWildcard, boolean isExplicitMatch, boolean isError, boolean isMatchAll) {
            this.uriWildcard = uriWildcard;
            this.isExplicitMatch = isExplicitMatch;
            this.isError = isError;
            this.isMatchAll = isMatchAll;
        }

        static WildcardResult success(UrlWildcard wildcard) {
            return new WildcardResult(wildcard, false, false, false);
        }

        public boolean isWildcard() {
            return uriWildcard != null;
        }

        public UrlWildcard getWildcard() {
            if (!isWildcard()) {
                throw new IllegalStateException("URI provided was not a wildcard");
            }
            return uriWildcard;
        }

        public boolean isExplicitMatch() {
            return isExplicitMatch;
        }

        public boolean isError() {
            return isError;
        }

        public boolean isMatchAll() {
            return isMatchAll;
        }
    }
}
