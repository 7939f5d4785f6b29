package oceanic.connectivity;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class IOUtils {

    /**
     * Reads up to the given number of bytes (-1 for no limit) from the given input stream in a byte array.
     * When requested and a limit is given, the method raises an EOFException if the stream ends before the limit.
     */
    public static byte[] readFully(InputStream inStream, int maxSize, boolean raiseExceptionIfNotEnoughDataRead) throws IOException {
        byte[] buffer = new byte[0];
        // Mapping -1 to Integer.MAX_VALUE is also why a limit of Integer.MAX_VALUE never raises
        // EOFException.
        if (maxSize == -1)
            maxSize = Integer.MAX_VALUE;
        int totalRead = 0;
        int nRead = 0;
        // Growth adds the current length plus 1024: 0, 1024, 3072, 7168 bytes, capped at maxSize.
        // A maxSize of 0 returns an empty array.
        while (totalRead < maxSize) {
            int bytesToRead;
            if (totalRead >= buffer.length) { // did we fill the current buffer?
                bytesToRead = Math.min(maxSize - totalRead, buffer.length + 1024);
                if (buffer.length < totalRead + bytesToRead) {
                    // resize buffer
                    buffer = Arrays.copyOf(buffer, totalRead + bytesToRead);
                }
            } else {
                // A short read left space, so the rest of the current buffer is filled first.
                bytesToRead = buffer.length - totalRead;
            }
            nRead = inStream.read(buffer, totalRead, bytesToRead);
            if (nRead < 0) {
                if (raiseExceptionIfNotEnoughDataRead && maxSize != Integer.MAX_VALUE)
                    throw new EOFException("Detect premature EOF");
                else {
                    // On EOF without an exception, the array is trimmed to the bytes actually
                    // read. On reaching the limit, its length equals maxSize.
                    if (buffer.length != totalRead)
                        buffer = Arrays.copyOf(buffer, totalRead);
                    break;
                }
            }
            totalRead += nRead;
        }
        return buffer;
    }
}
