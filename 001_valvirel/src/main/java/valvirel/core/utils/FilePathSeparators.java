package valvirel.core.utils;

import valvirel.core.env.FileSystem;

/**
 * Simple utility class to access Unix and Windows file path separators.
 */
public final class FilePathSeparators {

    private FilePathSeparators() {
    }


    public static final char UNIX_SEPARATOR = FileSystem.UNIX.getSeparator();

    public static final char WINDOWS_SEPARATOR = FileSystem.WINDOWS.getSeparator();


    /**
     * Accepts both separators on any host platform, so a mixed path such as a/b\c splits at both.
     */
    public static boolean isPathSeparator(char ch) {
        return ch == UNIX_SEPARATOR || ch == WINDOWS_SEPARATOR;
    }


}
