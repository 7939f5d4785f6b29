package valvirel.core.tainting.io;

import valvirel.core.tainting.StringBuilderTrampolineImpl;
import valvirel.core.tainting.TaintingService;

/**
 * The path normalization and resolution of java.io.WinNTFileSystem (which exists only in Windows JDKs), giving
 * the same results but built from ranges of the input through {@link StringBuilderTrampolineImpl}, so that the
 * taint of each kept character stays on the result. Separators are the platform's, as in WinNTFileSystem.
 */
public final class WinNTFileSystemWithTaintPropagation {

    private final StringBuilderTrampolineImpl stringBuilderImpl;

    private final char slash;

    private final char altSlash;

    public static WinNTFileSystemWithTaintPropagation makeWinNTFileSystemWithTaintPropagation(
            final TaintingService taintingService,
            final StringBuilderTrampolineImpl stringBuilderImpl) {
        return new WinNTFileSystemWithTaintPropagation(stringBuilderImpl, System.getProperty("file.separator").charAt(0));
    }

    private WinNTFileSystemWithTaintPropagation(final StringBuilderTrampolineImpl stringBuilderImpl, final char slash) {
        this.stringBuilderImpl = stringBuilderImpl;
        this.slash = slash;
        this.altSlash = (slash == '\\') ? '/' : '\\';
    }

    private static boolean isSlash(final char c) {
        return (c == '\\') || (c == '/');
    }

    private static boolean isLetter(final char c) {
        return ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'));
    }

    /** Returns path if it is normal, else its normal form. */
    public String normalize(final String path) {
        final int n = path.length();
        char prev = 0;
        for (int i = 0; i < n; i++) {
            final char c = path.charAt(i);
            if (c == altSlash) {
                return normalize(path, n, (prev == slash) ? i - 1 : i);
            }
            if ((c == slash) && (prev == slash) && (i > 1)) {
                return normalize(path, n, i - 1);
            }
            if ((c == ':') && (i > 1)) {
                return normalize(path, n, 0);
            }
            prev = c;
        }
        if (prev == slash) {
            return normalize(path, n, n - 1);
        }
        return path;
    }

    /** Normalizes path from off on; everything before off is already normal. */
    private String normalize(final String path, final int len, int off) {
        if (len == 0) {
            return path;
        }
        if (off < 3) {
            off = 0; // avoid fencepost cases with UNC pathnames
        }
        final StringBuilder sb = new StringBuilder(len);
        int src;
        if (off == 0) {
            src = normalizePrefix(path, len, sb);
        } else {
            src = off;
            stringBuilderImpl.append_StringImpl(sb, path, 0, off);
        }

        // collapse each run of slashes into one preferred slash; copy the other characters run by run
        int run = src;
        while (src < len) {
            final char c = path.charAt(src);
            if (!isSlash(c)) {
                src++;
                continue;
            }
            if (run < src) {
                stringBuilderImpl.append_StringImpl(sb, path, run, src);
            }
            final int first = src;
            while (src < len && isSlash(path.charAt(src))) {
                src++;
            }
            run = src;
            if (src == len) {
                // a trailing slash is kept only for a root: "z:\", "\" or the "\\" of a UNC prefix
                final int sn = sb.length();
                if ((sn == 2 && sb.charAt(1) == ':') || sn == 0 || (sn == 1 && isSlash(sb.charAt(0)))) {
                    appendSlash(sb, path, first);
                }
                return stringBuilderImpl.toStringImpl(sb);
            }
            appendSlash(sb, path, first);
        }
        if (run < len) {
            stringBuilderImpl.append_StringImpl(sb, path, run, len);
        }
        return stringBuilderImpl.toStringImpl(sb);
    }

    /**
     * Writes the normal prefix of path (drive specifier or UNC start) and returns the index where the rest begins.
     * Leading slashes before a drive specifier are dropped ("/c:/path" is "c:\path").
     */
    private int normalizePrefix(final String path, final int len, final StringBuilder sb) {
        int src = 0;
        while ((src < len) && isSlash(path.charAt(src))) {
            src++;
        }
        if ((len - src >= 2) && isLetter(path.charAt(src)) && path.charAt(src + 1) == ':') {
            stringBuilderImpl.append_StringImpl(sb, path, src, src + 2);
            return src + 2;
        }
        if ((len >= 2) && isSlash(path.charAt(0)) && isSlash(path.charAt(1))) {
            // UNC pathname: keep the first slash, collapse the following ones into the second
            appendSlash(sb, path, 0);
            return 1;
        }
        return 0;
    }

    /** Appends the preferred slash for the separator at path[index], with its taint when it is already preferred. */
    private void appendSlash(final StringBuilder sb, final String path, final int index) {
        if (path.charAt(index) == slash) {
            stringBuilderImpl.append_StringImpl(sb, path, index, index + 1);
        } else {
            stringBuilderImpl.append_charImpl(sb, slash);
        }
    }

    /** Resolves the normal child pathname against the normal parent pathname. */
    public String resolve(final String parent, final String child) {
        final int pn = parent.length();
        if (pn == 0) {
            return child;
        }
        final int cn = child.length();
        if (cn == 0) {
            return parent;
        }

        int childStart = 0;
        int parentEnd = pn;

        final boolean isDirectoryRelative = pn == 2 && isLetter(parent.charAt(0)) && parent.charAt(1) == ':';

        if ((cn > 1) && (child.charAt(0) == slash)) {
            if (child.charAt(1) == slash) {
                childStart = 2; // drop the prefix of a UNC child
            } else if (!isDirectoryRelative) {
                childStart = 1; // drop the prefix of a drive-relative child
            }
            if (cn == childStart) { // child is a double slash
                if (parent.charAt(pn - 1) == slash) {
                    return stringBuilderImpl.toStringImpl(stringBuilderImpl.append_StringImpl(new StringBuilder(pn), parent, 0, pn - 1));
                }
                return parent;
            }
        }

        if (parent.charAt(pn - 1) == slash) {
            parentEnd--;
        }

        final StringBuilder sb = new StringBuilder(parentEnd + cn - childStart + 1);
        stringBuilderImpl.append_StringImpl(sb, parent, 0, parentEnd);
        if (child.charAt(childStart) != slash && !isDirectoryRelative) {
            stringBuilderImpl.append_charImpl(sb, slash);
        }
        stringBuilderImpl.append_StringImpl(sb, child, childStart, cn);
        return stringBuilderImpl.toStringImpl(sb);
    }
}
