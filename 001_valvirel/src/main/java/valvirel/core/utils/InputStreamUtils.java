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
            while (read < data.length) {
                chunk = in.read(data, read, data.length - read);
                if (chunk < 0) {
                    return Arrays.copyOf(data, read);
                }
                read += chunk;
            }
            return data;
        } finally {
            in.close();
        }
    }

}
