package valvirel.core.utils;

/**
 * Checks on stream content.
 */
public final class StreamUtils {
    private static final int GZIP_MAGIC_1 = 0x1f;
    private static final int GZIP_MAGIC_2 = 0x8b;

    private StreamUtils() {
    }

    /**
     * @return whether the bytes start with the GZIP header magic number
     */
    public static boolean isGZIPCompressed(final byte[] data) {
        return data != null && data.length >= 2
                && (data[0] & 0xff) == GZIP_MAGIC_1 && (data[1] & 0xff) == GZIP_MAGIC_2;
    }
}
