/*
 * Output stream that sends every write, flush and close to a primary stream and, best-effort, to a
 * secondary one. Any Throwable from the secondary is swallowed and the secondary is dropped for
 * good, while errors from the primary reach the caller. All methods are synchronized, so the drop
 * and the writes of concurrent callers do not interleave.
 */
package oceanic.configuration;

import java.io.IOException;
import java.io.OutputStream;

final class CopyingOutputStream extends OutputStream {
    private final OutputStream primaryStream;
    /**
     * Not final because it becomes null after its first failure; from then on only the primary
     * receives data.
     */
    private OutputStream secondaryStream;

    CopyingOutputStream(OutputStream primaryStream, OutputStream secondaryStream) {
        this.primaryStream = primaryStream;
        this.secondaryStream = secondaryStream;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        if (secondaryStream != null) {
            try {
                secondaryStream.write(b);
                // The secondary is flushed after each write, so its copy is current even if the
                // primary buffers.
                secondaryStream.flush();
            } catch (Throwable ignored) {
                secondaryStream = null;
            }
        }
        // The primary is written after the secondary, so a failure in the primary still leaves the
        // copy written.
        primaryStream.write(b);
    }

    @Override
    public synchronized void write(byte buffer[]) throws IOException {
        if (secondaryStream != null) {
            try {
                secondaryStream.write(buffer);
                secondaryStream.flush();
            } catch (Throwable ignored) {
                secondaryStream = null;
            }
        }
        primaryStream.write(buffer);
    }

    @Override
    public synchronized void write(byte buffer[], int off, int len) throws IOException {
        if (secondaryStream != null) {
            try {
                secondaryStream.write(buffer, off, len);
                secondaryStream.flush();
            } catch (Throwable ignored) {
                secondaryStream = null;
            }
        }
        primaryStream.write(buffer, off, len);
    }

    @Override
    public synchronized void flush() throws IOException {
        if (secondaryStream != null)
            try {
                secondaryStream.flush();
            } catch (Throwable ignored) {
                secondaryStream = null;
            }
        primaryStream.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        if (secondaryStream != null) {
            try {
                secondaryStream.close();
            } catch (Throwable ignored) {
                secondaryStream = null;
            }
        }
        primaryStream.close();
    }
}
