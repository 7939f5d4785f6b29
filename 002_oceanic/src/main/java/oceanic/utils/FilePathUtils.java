package oceanic.utils;

import java.io.File;

/**
 * Path helpers: one separator style and absolute, "."/".."-free paths.
 */
public final class FilePathUtils {
    private FilePathUtils() {
    }

    /** Uses the platform separator throughout and drops "." and ".." segments. */
    public static String normalize(String path) {
        if (path == null) {
            return null;
        }
        String separated = path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
        return new File(separated).toPath().normalize().toString();
    }

    /** The absolute, normalized path of the file. */
    public static String normalize(File file) {
        return normalize(file.getAbsolutePath());
    }

    public static File normalizedFile(String path) {
        return new File(normalize(path));
    }

    /** The file itself when the name is absolute, else the name resolved against the base folder. */
    public static File makeAbsoluteFile(File base, String name) {
        File file = new File(name);
        return normalizedFile(file.isAbsolute() ? name : new File(base, name).getPath());
    }
}
