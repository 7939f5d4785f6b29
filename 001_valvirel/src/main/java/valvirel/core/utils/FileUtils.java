package valvirel.core.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * File helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * @return whether a line of the file can be read as text (the file exists, is readable and not locked)
     */
    public static boolean testTextFileReadLine(final File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            reader.readLine();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
