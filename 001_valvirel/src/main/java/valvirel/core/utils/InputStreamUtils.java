/*
 * Reads a stream to its end into a byte array of exactly the bytes read, closing the stream
 * whether reading ends or throws.
 */
package valvirel.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class InputStreamUtils {

    public static byte[] getBytes(InputStream in) throws IOException {
        if (in == null) return null;
        try {
            byte[] data = new byte[in.available()];
            int read = 0;
            int chunk;
            while (true) {
                // When the buffer is full, one byte is probed to tell end of stream from more
                // data; only then does the buffer grow to twice plus one (0, 1, 3, 7).
                if (read == data.length) {
                    int next = in.read();
                    if (next < 0) {
                        return data;
                    }
                    data = Arrays.copyOf(data, data.length * 2 + 1);
                    data[read++] = (byte) next;
                }
                chunk = in.read(data, read, data.length - read);
                if (chunk < 0) {
                    return Arrays.copyOf(data, read);
                }
                read += chunk;
            }
        } finally {
            in.close();
        }
    }

}
