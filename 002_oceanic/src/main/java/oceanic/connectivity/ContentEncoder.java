/*
 * Pairs a way of writing a request body with the matching Content-Encoding name: the raw bytes
 * with no name, or gzip with "gzip".
 */
package oceanic.connectivity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class represents a strategy for encoding the content
 */
public abstract class ContentEncoder {

    public abstract void writeTo(byte[] content, OutputStream os) throws IOException;

    public abstract String getContentEncoding();

    public static final ContentEncoder NO_ENCODING = new ContentEncoder() {
        @Override
        public void writeTo(byte[] content, OutputStream os) throws IOException {
            os.write(content);
        }

        @Override
        public String getContentEncoding() {
            // Null rather than a name, because the bytes are written unchanged.
            return null;
        }
    };

    public static final ContentEncoder GZIP = new ContentEncoder() {
        @Override
        public void writeTo(byte[] content, OutputStream os) throws IOException {
            GZIPOutputStream gzos = new GZIPOutputStream(os);
            try {
                gzos.write(content);
            } finally {
                // Closing writes the gzip trailer, and by GZIPOutputStream's contract it also
                // closes the caller's stream. NO_ENCODING leaves that stream open.
                gzos.close();
            }
        }

        @Override
        public String getContentEncoding() {
            return "gzip";
        }
    };

}
