package valvirel.core.file;

import java.io.File;
import java.util.EnumSet;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

/**
 * Path traversal lexer for both UNIX-style and Windows-style paths. Is fit to avoid false positives.
 */
class PathTraversalLexer {

    /**
     * Return value for when no attack was detected
     * */
    static final int NO_ATTACK = -1;
    /**
     * Shares the value -1 with NO_ATTACK, so absolute-path results can be passed straight to
     * isAttack.
     */
    private static final int NOT_ABSOLUTE = NO_ATTACK;
    private static final String WIN_NETWORK_ABSOLUTE_PATH = "\\\\";
    private static final String WIN_BACKSLASH_ABSOLUTE_PATH = "\\";
    private static final String WIN_DRIVE_ABSOLUTE_PATH = ":\\";
    private static final int WIN_DRIVE_ABSOLUTE_LENGTH = 3;
    private static final int LEADING_UNIX_SLASH_LENGTH = 1;

    private final String dotDotSlash;
    private final String slashDotDot;
    private final boolean isUnixStylePath;

    /**
     * Only an exact "/" separator selects the Unix rules. With "\" the patterns become "..\" and
     * "\..".
     */
    PathTraversalLexer(String fileSeparatorString) {
        isUnixStylePath = fileSeparatorString.equals("/");
        dotDotSlash = ".." + fileSeparatorString;
        slashDotDot = fileSeparatorString + "..";
    }

    /**
     * Returns the index of the first untrusted-tainted character in an absolute path prefix, or
     * NO_ATTACK. taint must hold one entry per character of filePath, and filePath must be
     * non-empty because index 0 is read.
     */
    int lexForAbsolutePath(String filePath, TaintData[] taint, EnumSet<TaintSource> untrustedSources) {
        return isUnixStylePath ? lexForUnixStyleAbsolutePath(filePath, taint, untrustedSources)
                : lexForWinStyleAbsolutePath(filePath, taint, untrustedSources);
    }

    /**
     * /tmp/evil
     */
    private int lexForUnixStyleAbsolutePath( String filePath, TaintData[] taint, EnumSet<TaintSource> untrustedSources) {
        // Only a leading slash whose own character carries an untrusted taint counts. An untainted
        // leading slash is not reported, even if later characters are tainted.
        if (filePath.charAt(0) == '/' && taint[0] != null && untrustedSources.contains(taint[0].source)) {
            return 0;
        }
        else {
            return NOT_ABSOLUTE;
        }
    }

    /**
     * c:\path\to\file
     * \path\to\file
     * \\path\to\file
     */
    private int lexForWinStyleAbsolutePath(String filePath, TaintData[] taint, EnumSet<TaintSource> untrustedSources) {
        // Example: "/C:/x" gives start 1 and end 3, so indices 1 and 2 ("C:") are scanned. "c:\x"
        // scans 0 to 2, and "\\srv" scans 0 and 1.
        int absolutePathStart = getWinAbsolutePathPrefixStart(filePath);
        int absolutePathEnd = getWinAbsolutePathPrefixLength(filePath, absolutePathStart);
        if (absolutePathEnd == NOT_ABSOLUTE) return NOT_ABSOLUTE;

        // The end value is an exclusive index, not a length.
        for (int i = absolutePathStart; i < absolutePathEnd; i++) {
            if (taint[i] != null && untrustedSources.contains(taint[i].source)) {
                return i;
            }
        }
        return NOT_ABSOLUTE;

    }

    /**
     * Returns the index of char where an absolute path prefix begins. Only invoked in Windows style FS.
     *
     * @param filePath
     * the path that can begin with an absolute path on Windows style FS (e.g. /C:/path/to/file.txt)
     * @return the start index of the absolute path prefix to be trimmed
     */
    private int getWinAbsolutePathPrefixStart(String filePath) {
        // The length check guards charAt(2). Only the slash and the colon are checked, not the
        // drive letter.
        int potentialDriveIndex = 2;
        return (filePath.charAt(0) == '/' && filePath.length() >= 3 && filePath.charAt(potentialDriveIndex) == ':') ?
                LEADING_UNIX_SLASH_LENGTH : 0;
    }


    /**
     * Returns the absolute path prefix's length on Windows-style path systems, or NOT_ABSOLUTE if the path has no
     * absolute path prefix.
     *
     * @param filePath the path string to extract the absolute path prefix from
     * @param absolutePathStart
     * @return absolute path prefix length
     */
    private int getWinAbsolutePathPrefixLength(String filePath, int absolutePathStart) {
        // Used as an exclusive end index: 3 with start 1 covers the drive letter and the colon.
        if (absolutePathStart == LEADING_UNIX_SLASH_LENGTH /* /c:/path/to/file */) {
            return WIN_DRIVE_ABSOLUTE_LENGTH;
        }
        /*
         * The following handles cases of \\path\to\file, \path\to\file and c:\path\to\file
         */
        else {
            // Forward slashes become backslashes so that "//srv" and "c:/x" match the backslash
            // constants. The double-backslash check must come before the single one, which would
            // also match it.
            filePath = normalizeFileSeparatorsForWindowsFS(filePath);
            if (filePath.startsWith(WIN_NETWORK_ABSOLUTE_PATH))
                return WIN_NETWORK_ABSOLUTE_PATH.length();
            if (filePath.startsWith(WIN_BACKSLASH_ABSOLUTE_PATH))
                return WIN_BACKSLASH_ABSOLUTE_PATH.length();
            // A letter at index 0 followed by ":\" at index 1.
            if (Character.isLetter(filePath.charAt(0)) && filePath.startsWith(WIN_DRIVE_ABSOLUTE_PATH, 1))
                return WIN_DRIVE_ABSOLUTE_LENGTH;
        }
        return NOT_ABSOLUTE;
    }

    /**
     * Detects attack patters in the form of ../ as well as spaced attack patterns, such as " \.."
     */
    public int lexForRelativePath(String fileName, TaintData[] taint, EnumSet<TaintSource> untrustedSources) {
        // Let ../ return the attack index if found
        int attackIndex;
        // "../" is searched first. "/.." is only searched when the first pattern yields no tainted
        // match.
        return (attackIndex = lexForDotDotSlash(fileName, taint, untrustedSources)) != NO_ATTACK ? attackIndex :
                lexForSlashDotDot(fileName, taint, untrustedSources);
    }

    private int lexForDotDotSlash(String fileName, TaintData[] taint, EnumSet<TaintSource> untrustedSources) {
        return lexForRelativePathPattern(dotDotSlash, fileName, taint, untrustedSources);
    }

    private int lexForSlashDotDot(String fileName, TaintData[] taint, EnumSet<TaintSource> untrustedSources) {
        return lexForRelativePathPattern(slashDotDot, fileName, taint, untrustedSources);
    }

    /**
     * Finds relative path attack patterns that did not involve trickery with spaces or an absolute path, such as "../"
     */
    private int lexForRelativePathPattern(String pathPattern, String path, TaintData[] taint, EnumSet<TaintSource> untrustedSources) {
        int maxIndex = path.length();
        int patternLength = pathPattern.length();
        // Can't find path pattern if string is shorter than the path pattern itself--also takes care of empty strings
        if (maxIndex < patternLength) {
            return NO_ATTACK;
        }
        // Searching resumes after the whole match, so occurrences never overlap: "../../" with
        // "../" is found at 0 and 3.
        int foundIndex = path.indexOf(pathPattern);
        while (foundIndex != NO_ATTACK && foundIndex < maxIndex) {
            // only true if it's a valid spaced path
            if (!isValidSpacedPath(foundIndex, path)) {
                // Returns the first untrusted-tainted character inside the match. A match made
                // only of trusted characters is not reported, and matches judged to be spaced
                // paths skip this check.
                for (int i = foundIndex; i < foundIndex + patternLength; i++) {
                    if (taint[i] != null && untrustedSources.contains(taint[i].source)) {
                        return i;
                    }
                }
            }
            foundIndex = path.indexOf(pathPattern, foundIndex + patternLength);
        }
        return NO_ATTACK;
    }

    /**
     * Any non-negative index is an attack, including 0.
     */
    static boolean isAttack(int attackIndex) {
        // 0 is also treated as an attack, since absolute path is not equivalent to selective path traversal
        return attackIndex > NO_ATTACK;
    }

    /**
     * Don't allow spaces in attacks -- find the last non-space character, and see if it's a file separator
     */
    private static boolean isValidSpacedPath(int index, String string) {
        // index must be greater than 1 for there to be an actual relative path attack
        if (index < 2)
            return false;
        int newIndex;
        char charToTraverse;
        // Uses File.separatorChar of the running JVM, not the lexer's separator. Example with "/":
        // in "a/ /.." the match at 3 is '/', the walk back from 2 skips the space and lands on '/'
        // at 1, so the match counts as a spaced path.
        charToTraverse = string.charAt(index);
        /*
         * Since we are including a space in the attack pattern, we need to check two different places for a file
         * separator character--the character directly preceding the first character was traversed or the character
         * preceding the last space character traversed
         */
        if (charToTraverse == File.separatorChar) {
            newIndex = index - 1;
        }
        else if (string.charAt(index - 1) == File.separatorChar && string.charAt(index - 2) == " ".charAt(0)) {
            // Example for "../": in "a/ /../" the match at 4 has '/' at 3 and a space at 2, so the
            // walk back starts at 2.
            newIndex = index - 2;
        }
        else
            return false;
        int nonSpaceIndex = getFirstIndexOfNonSpaceCharBackwards(string, newIndex);
        // If this is still a file separator, then this could be a spaced relative path
        return string.charAt(nonSpaceIndex) == File.separatorChar && (nonSpaceIndex < newIndex);

    }

    /**
     * Returns the nearest index at or before index whose character is not a space, or 0 if only
     * spaces remain. Index 0 is returned even when it holds a space.
     */
    private static int getFirstIndexOfNonSpaceCharBackwards(String string, int index) {
        char charToTraverse = string.charAt(index);
        while ((index > 0) && charToTraverse == " ".charAt(0)) {
            charToTraverse = string.charAt(--index);
        }
        return index;
    }

    /**
     * Converts all forward slashes to back slashes for Windows-based file systems
     */
    private String normalizeFileSeparatorsForWindowsFS(String filePath) {/*
         * Quadruple backslash is so that String.replaceAll() method 1) doesn't interpret the second and fourth
         * slash as escape characters for the third and fifth slash (in order to interpret the third and fifth as
         * just literal slashes) 2) the regex engine gets two backslashes (since we needed to escape the third and
         * fifth slashes, making them "\" each), which is an escape sequence in regex for a single literal backslash
         */
        return filePath.replaceAll("/", "\\\\");
    }

}
