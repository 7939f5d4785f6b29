package oceanic.connectivity.aws.util;

public final class BinaryUtils {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private BinaryUtils() {
    }

    /** Lowercase hexadecimal, two digits per byte. */
    public static String toHex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(HEX_DIGITS[(b >> 4) & 0xf]).append(HEX_DIGITS[b & 0xf]);
        }
        return hex.toString();
    }
}
