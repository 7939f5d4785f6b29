/*
 * Provides the path separator and case rule for each platform. WINDOWS upper-cases strings so that
 * names compare without regard to case, e.g. "Foo" becomes "FOO", while UNIX leaves them
 * unchanged.
 */
package valvirel.core.env;

public enum FileSystem {
    UNIX {
        @Override
        public char getSeparator() {
            return '/';
        }

        @Override
        public String applyCaseSensitivity(final String str) {
            return str;
        }
    },
    WINDOWS {
        @Override
        public char getSeparator() {
            return '\\';
        }

        @Override
        public String applyCaseSensitivity(String str) {
            return str.toUpperCase();
        }
    };

    public abstract char getSeparator();

    public abstract String applyCaseSensitivity(String str);
}
