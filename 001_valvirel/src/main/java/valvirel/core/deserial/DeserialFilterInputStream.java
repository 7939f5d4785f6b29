/*
 * Wraps the stream passed to `ObjectInputStream` and counts the bytes consumed while the backend
 * reports deserialization active on the current thread. Reads, skips and mark/reset outside that
 * window go through uncounted. After each counted step, `checkMaxBytesRead` compares the total
 * with the configured maximum. Once the total is over the maximum, the backend logs a DoS event
 * and, in protect mode, protects.
 */
package valvirel.core.deserial;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

/**
 * FilterInputStream that counts the bytes read while object deserialization is active.
 */
public class DeserialFilterInputStream extends FilterInputStream {

    /** Category of VMLog messages produced by this class */
    private static final LogCategory LOG_CATEGORY = LogCategory.DESERIAL;

    /** Set to true only if VMLog in debug mode */
    private final boolean isDebug;

    private final DeserialBackend deserialBackend;

    private final DeserialConfiguration deserialConfiguration;

    /** Total bytes read from the FilterInputStream */
    long totalBytesRead;

    /** Marker counter */
    long mark;

    /**
     * Set once the max bytes read DoS event has been logged without protecting, so it is logged only once
     */
    boolean dosLogMessageLogged = false;

    public DeserialFilterInputStream(
            final boolean isDebug
            , final InputStream input
            , final DeserialBackend deserialBackend
            , final DeserialConfiguration deserialConfiguration) {
        super(input);
        this.isDebug = isDebug;
        this.deserialBackend = deserialBackend;
        this.deserialConfiguration = deserialConfiguration;
        // The counter belongs to this stream instance, whereas the "active" test is per thread in
        // the backend.
        this.totalBytesRead = 0;
        this.mark = -1;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // End of stream (-1) is never counted; only a real byte adds 1.
        if(deserialBackend.isObjectDeserializationActive()) {
            if(b != -1) {
                totalBytesRead++;
                checkMaxBytesRead();
            }
            else if(isDebug) {
                VMLog.debug(LOG_CATEGORY, "Reached EOF. Total Bytes Read: " + totalBytesRead);
            }
        }
        return b;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        // `FilterInputStream.read(byte[])` forwards here with offset 0, so whole-array reads are
        // counted too.
        int totalBytesCurrentlyRead = super.read(b, off, len);
        if(deserialBackend.isObjectDeserializationActive()) {
            if(totalBytesCurrentlyRead != -1) {
                totalBytesRead += totalBytesCurrentlyRead;
                checkMaxBytesRead();
            }
            else if(isDebug) {
                VMLog.debug(LOG_CATEGORY, "Reached EOF. Total Bytes Read: " + totalBytesRead);
            }
        }
        return totalBytesCurrentlyRead;
    }

    @Override
    public void close() throws IOException {
        if(isDebug) {
            VMLog.debug(LOG_CATEGORY, "Closed stream. Total Bytes Read: " + totalBytesRead);
        }
        super.close();
    }

    @Override
    public long skip(final long n) throws IOException {
        // Bytes skipped also count toward the limit, since they were consumed from the input.
        long m = in.skip(n);
        if(deserialBackend.isObjectDeserializationActive()) {
            totalBytesRead += m;
            checkMaxBytesRead();
        }
        return m;
    }

    @Override
    public synchronized void mark(final int readLimit) {
        in.mark(readLimit);
        if(deserialBackend.isObjectDeserializationActive()) {
            // Remembers the count at the mark so `reset` can undo bytes that will be read again.
            mark = totalBytesRead;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
        if(deserialBackend.isObjectDeserializationActive()) {
            // Rolls the count back to the marked value, so re-read bytes are not counted twice.
            totalBytesRead = mark;
        }
    }

    void checkMaxBytesRead() {
        // Strictly greater: with a maximum of 1000, a total of exactly 1000 passes, and 990 plus a
        // 20-byte read (1010) goes on to the logging step.
        if(!deserialConfiguration.hasMaximumBytesReadReached(totalBytesRead)) {
            return;
        }
        // The flag is set only when the backend returns true (detect mode or DoS rule off), so
        // later reads skip the call. A protect result returns false and leaves the flag unset, so
        // the next counted read calls the backend again.
        if(!dosLogMessageLogged && deserialBackend.logDosForMaxBytesRead(totalBytesRead)) {
            dosLogMessageLogged = true;
        }
    }
}
