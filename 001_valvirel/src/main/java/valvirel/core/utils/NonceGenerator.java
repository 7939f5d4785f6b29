package valvirel.core.utils;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Random, unguessable tokens.
 */
public final class NonceGenerator {
    private static final int NONCE_BYTES = 32;
    private static final SecureRandom RANDOM = new SecureRandom();

    private NonceGenerator() {
    }

    /**
     * @return 32 random bytes, Base64 URL-safe encoded without padding (43 characters)
     */
    public static String generateUrlSafeNonce() {
        final byte[] bytes = new byte[NONCE_BYTES];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
