/*
 * Tests a URI against a wildcard pattern; PREFIX (leading star) needs the URI to end with the
 * pattern, SUFFIX (trailing star) to start with it, INFIX to contain it.
 */
package valvirel.core.http.validation.lookup.url;

enum UrlWildcardType {
    PREFIX {
        @Override
        public boolean matches(String pattern, String uri) {
            return uri.endsWith(pattern);
        }
    },
    SUFFIX {
        @Override
        public boolean matches(String pattern, String uri) {
            return uri.startsWith(pattern);
        }
    },
    INFIX {
        @Override
        public boolean matches(String pattern, String uri) {
            return uri.contains(pattern);
        }
    };


    public abstract boolean matches(String pattern, String uri);
}
