package valvirel.core.tainting.io;

import valvirel.core.trampolines.StringBuilderTrampoline;

/**
 * The path normalization of java.io.UnixFileSystem and sun.nio.fs.UnixPath (no duplicate slashes, no trailing
 * slash), giving the same result but built from whole ranges of the input through the StringBuilder trampoline,
 * so that the taint of each kept character stays on the normalized path. The JDK copies it char by char, which
 * loses the taint.
 */
public final class UnixFileSystemWithTaintPropagation {

    private UnixFileSystemWithTaintPropagation() {
    }

    public static String normalize(final String pathname) {
        final int doubleSlash = pathname.indexOf("//");
        if (doubleSlash >= 0) {
            return normalize(pathname, doubleSlash);
        }
        if (pathname.endsWith("/")) {
            return normalize(pathname, pathname.length() - 1);
        }
        return pathname;
    }

    /** Normalizes pathname from off on; everything before off is already normal. */
    private static String normalize(final String pathname, final int off) {
        int n = pathname.length();
        while (n > off && pathname.charAt(n - 1) == '/') {
            n--;
        }
        if (n == 0) {
            return "/";
        }
        final StringBuilder sb = new StringBuilder(n);
        int start = 0;
        char prev = 0;
        for (int i = off; i < n; i++) {
            final char c = pathname.charAt(i);
            if (prev == '/' && c == '/') {
                // drop this slash: copy what precedes it
                if (start < i) {
                    StringBuilderTrampoline.append_String(sb, pathname, start, i);
                }
                start = i + 1;
            }
            prev = c;
        }
        StringBuilderTrampoline.append_String(sb, pathname, start, n);
        return StringBuilderTrampoline.toString(sb);
    }
}
