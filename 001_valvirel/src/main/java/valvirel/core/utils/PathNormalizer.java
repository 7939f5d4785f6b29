package valvirel.core.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Normalizes file paths: removes empty and "." segments and resolves ".." segments.
 */
public final class PathNormalizer {

    private PathNormalizer() {
    }

    /**
     * @param path      the path, its segments separated by separator
     * @param separator the file system's separator character
     * @return the path without repeated separators, "." segments and with ".." segments resolved; a leading and a
     * trailing separator are kept, a ".." that would go above the start of an absolute path is dropped
     */
    public static String normalize(final String path, final char separator) {
        if (path.isEmpty()) {
            return path;
        }
        final boolean absolute = path.charAt(0) == separator;
        final boolean trailing = path.length() > 1 && path.charAt(path.length() - 1) == separator;
        final List<String> segments = new ArrayList<String>();
        int start = 0;
        while (start <= path.length()) {
            int end = path.indexOf(separator, start);
            if (end < 0) {
                end = path.length();
            }
            final String segment = path.substring(start, end);
            if (segment.equals("..")) {
                if (!segments.isEmpty() && !segments.get(segments.size() - 1).equals("..")) {
                    segments.remove(segments.size() - 1);
                } else if (!absolute) {
                    segments.add(segment);
                }
            } else if (!segment.isEmpty() && !segment.equals(".")) {
                segments.add(segment);
            }
            start = end + 1;
        }

        final StringBuilder result = new StringBuilder(path.length());
        if (absolute) {
            result.append(separator);
        }
        for (int i = 0; i < segments.size(); i++) {
            if (i > 0) {
                result.append(separator);
            }
            result.append(segments.get(i));
        }
        if (trailing && !segments.isEmpty()) {
            result.append(separator);
        }
        return result.toString();
    }
}
