package oceanic.properties;

/**
 * Supports property values given in encrypted form, written either as
 * "ENC(...)" (legacy algorithm) or as "ENC_&lt;algorithm&gt;(...)".
 */
public final class PropertyValueEncryptionUtils {
    private static final String ENCRYPTED_VALUE_START = "(";
    private static final String ENCRYPTED_VALUE_END   = ")";
    private static final String ENCRYPTED_PREFIX_DEFAULT    = "ENC(";
    private static final String ENCRYPTED_PREFIX_CUSTOM_ALG = "ENC_";

    static boolean isEncryptedValue(final String value) {
        if (value == null) {
            return false;
        }

        // "ENC(abc)" is legacy; "ENC_AES(abc)" also needs a "(" somewhere after "ENC_". Both forms
        // must end with ")". indexOf starts at 4, so any match is positive.
        return (value.startsWith(ENCRYPTED_PREFIX_DEFAULT) ||
            (value.startsWith(ENCRYPTED_PREFIX_CUSTOM_ALG) &&
                0 < value.indexOf(ENCRYPTED_VALUE_START, ENCRYPTED_PREFIX_CUSTOM_ALG.length()))) &&
                value.endsWith(ENCRYPTED_VALUE_END);
    }

    static String getInnerEncryptedValue(final String value) {
        if (!isEncryptedValue(value)) {
            return value;
        }

        // First "(" and last ")" are used, so parentheses inside the payload survive:
        // "ENC_X(a(b))" yields "a(b)".
        final int startIdx = value.indexOf(ENCRYPTED_VALUE_START);
        final int endIdx = value.lastIndexOf(ENCRYPTED_VALUE_END);

        return (startIdx != -1 && endIdx != -1 && startIdx < endIdx)? value.substring(startIdx + 1, endIdx) : value;
    }

    static Algorithm getAlgorithm(final String value) {
        if (!isEncryptedValue(value)) {
            return Algorithm.LEGACY;
        }

        if (!value.startsWith(ENCRYPTED_PREFIX_CUSTOM_ALG)) {
            return Algorithm.LEGACY;
        }

        int valueStartIdx = value.indexOf(ENCRYPTED_VALUE_START, ENCRYPTED_PREFIX_CUSTOM_ALG.length());
        if (valueStartIdx == -1) {
            return Algorithm.LEGACY;
        }

        // Text between "ENC_" and the first "(" is the name: "ENC_FOO(abc)" passes "FOO" to
        // Algorithm.fromName.
        return Algorithm.fromName(value.substring(ENCRYPTED_PREFIX_CUSTOM_ALG.length(), valueStartIdx));
    }

    /**
     * Wraps the value into an encrypted value. Example:<br>
     * <code>wrap(<span style="color:red">"123456"</span>)</code> returns:
     * <code><span style="color:blue">ENC(</span><span style="color:red">"123456"</span><span
     * style="color:blue">)</span></code>.
     *
     * @param encodedValue The value to wrap.
     * @return The wrapped value.
     */
    static String wrap(String encodedValue) {
        return wrap(encodedValue, Algorithm.LEGACY);
    }

    /**
     * Wraps the value using the prefix of the given algorithm.
     *
     * @param encodedValue Encoded value.
     * @param algorithm The algorithm to wrap the value with.
     * @return Wrapped value.
     */
    public static String wrap(String encodedValue, final Algorithm algorithm) {
        // LEGACY gets the bare "ENC(" form with no name, which getAlgorithm maps back to LEGACY.
        // Other algorithms round-trip through name(), so wrap("x", LEGACY) gives "ENC(x)".
        return Algorithm.LEGACY.equals(algorithm) ?
            ENCRYPTED_PREFIX_DEFAULT + encodedValue + ENCRYPTED_VALUE_END :
            ENCRYPTED_PREFIX_CUSTOM_ALG + algorithm.name() + ENCRYPTED_VALUE_START + encodedValue + ENCRYPTED_VALUE_END;
    }

    private PropertyValueEncryptionUtils() {
    }
}
