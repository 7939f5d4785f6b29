package valvirel.core.utils;

import java.util.Base64;

/**
 * Base64 encoding and decoding (RFC 4648 basic alphabet).
 */
public final class Base64Helper {

    private Base64Helper() {
    }

    public static String encode(final byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * @throws IllegalArgumentException if the text is not valid Base64
     */
    public static byte[] decode(final String text) {
        return Base64.getDecoder().decode(text);
    }
}
