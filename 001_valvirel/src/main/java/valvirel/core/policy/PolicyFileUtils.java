/*
 * Static checks used to sort policy paths: .armr files by name alone, regular readable files, and
 * zip archives by both extension and leading bytes.
 */
package valvirel.core.policy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PolicyFileUtils {

    private static final String ARMR_FILE_EXTENSION = ".armr";

    static final String ZIP_FILE_EXTENSION = ".zip";
    private static final long ZIP_FILE_SIGNATURE = 0x504B0304L;

    public static boolean isValidArmrFile(File file) {
        // The name must be longer than the extension, so ".armr" alone is rejected while "A.ARMR"
        // passes. The file need not exist.
        return file != null
                && file.getName().length() > ARMR_FILE_EXTENSION.length()
                && file.getName().toLowerCase().endsWith(ARMR_FILE_EXTENSION);
    }


    static boolean canAccessFile(File file) {
        return file != null && file.isFile() && file.canRead();
    }

    static boolean isZipFile(File file) {
        if (!file.getPath().toLowerCase().endsWith(ZIP_FILE_EXTENSION)) {
            return false;
        }

        // Check the first 4 bytes.
        // A ZIP file starts with the following bytes (hex): '50' '4B' '03' '04'
        return getFileSignature(file) == ZIP_FILE_SIGNATURE;
    }

    private static int getFileSignature(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return readInt(in);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private static int readInt(InputStream in) throws IOException {
        // At end of stream read() returns -1, and -1 shifted keeps its high bits set. An empty
        // file therefore gives -1 rather than a match.
        return in.read() << 24 | in.read() << 16 | in.read() << 8 | in.read();
    }
}
