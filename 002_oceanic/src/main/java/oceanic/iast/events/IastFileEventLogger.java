/*
 * Writes formatted events to a file through a buffered UTF-8 writer and later hands the file back
 * for reading. All access is serialized on a private lock. A write error closes the writer and
 * marks the logger failed, after which events are dropped silently. shutdownOutputAndRead is meant
 * to be called once, flushing and closing the output before opening the file.
 */
package oceanic.iast.events;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import oceanic.logger.Logger;

public final class IastFileEventLogger {
    
    private final Object lock = new Object();
    private boolean closed = false;
    private boolean failed = false;
    private final File file;
    private final MessageFormatter format;
    private Writer writer;
    private final Logger logger;

    private IastFileEventLogger(final File file, final MessageFormatter format, final Logger logger, final Writer writer) throws IOException {
        this.file = file;
        this.format = format;
        this.logger = logger;
        this.writer = writer;
    }

    /**
     * Returns without writing once closed, whether by an earlier write error or by
     * shutdownOutputAndRead.
     */
    public void cefEvent(final String message, final String[] headers, final String[][] extensions) {

        synchronized (this.lock) {
            if (this.closed)
                return;

            try {
                this.format.format(message, headers, extensions, this.writer);
            } catch (final IOException e) {
                this.logger.severe(e);
                this.closed = true;
                this.failed = true;
                try {
                    // The writer is nulled even if close fails, so no later call can use it;
                    // closed already blocks further writes.
                    this.writer.close();
                } catch (final IOException ee) {

                    this.logger.severe(ee);
                    return;
                } finally {
                    this.writer = null;
                }
            }
        }
    }

    /**
     * Throws IOException after a write error and IllegalStateException on a second call; the
     * caller owns and must close the returned stream, which reads the whole file from the start.
     */
    public InputStream shutdownOutputAndRead() throws IOException {

        synchronized (this.lock) {
            if (this.failed)
                throw new IOException("Stream was corrupt");
            if (this.closed)
                throw new IllegalStateException("Stream was already shut down and read");

            this.closed = true;
            this.writer.flush();
            this.writer.close();

            return new FileInputStream(this.file);
        }
    }

    public static IastFileEventLogger open(final File file, final MessageFormatter format, final Logger logger) throws IOException {

        // If building the writer chain throws an unchecked exception or error, the file stream is
        // closed before rethrowing, so its handle is not left open.
        final FileOutputStream fos = new FileOutputStream(file);

        try {
            final BufferedOutputStream bos = new BufferedOutputStream(fos);
            final Writer sw = new OutputStreamWriter(bos, "UTF-8");
            final BufferedWriter bw = new BufferedWriter(sw);

            return new IastFileEventLogger(file, format, logger, bw);
        } catch (RuntimeException | Error re) {
            fos.close();
            throw re;
        }

    }
}
