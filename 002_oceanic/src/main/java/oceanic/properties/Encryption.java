package oceanic.properties;

import oceanic.Messages;
import oceanic.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import oceanic.jasypt.encryption.pbe.config.SimplePBEConfig;
import oceanic.jasypt.exceptions.AlreadyInitializedException;
import oceanic.jasypt.exceptions.EncryptionInitializationException;
import oceanic.jasypt.exceptions.EncryptionOperationNotPossibleException;
import oceanic.jasypt.iv.RandomIvGenerator;
import oceanic.logger.Logger;
import oceanic.utils.StringUtils;

public final class Encryption {
    /**
     * Every encrypted value, whatever its algorithm, is shown as the same legacy-wrapped mask
     * "ENC(********)", so neither the ciphertext nor the algorithm shows through.
     */
    private static final String MASKED_ENCRYPTED_TEXT = PropertyValueEncryptionUtils.wrap("********");

    private final Logger logger;
    private final Algorithm encryptionAlgorithm;

    /**
     * Creates an Encryption object for the given algorithm. If the default algorithm
     * does not seem to work, this falls back to the legacy algorithm.
     *
     * @return An {@link Encryption} object initialized with the usable algorithm.
     */
    public static Encryption make(Logger logger, Algorithm algorithm) {
        Encryption encryption = new Encryption(logger, algorithm);
        // Only a non-legacy algorithm is test-encrypted. Only DEFAULT falls back to LEGACY; any
        // other non-legacy algorithm is returned even if its test failed.
        if (!Algorithm.LEGACY.equals(algorithm) && !encryption.seemsToBeWorking()) {
            if (Algorithm.DEFAULT.equals(algorithm)) {
                logger.config(Messages.failedToInitializeEncryption(Algorithm.DEFAULT.name(),
                        Algorithm.LEGACY.name()));
                return new Encryption(logger, Algorithm.LEGACY);
            }
        }
        return encryption;
    }

    /**
     * Initializes according to the specified algorithm but does NOT attempt to test
     * the desired configuration.
     */
    private Encryption(Logger logger, Algorithm algorithm) {
        this.logger = logger;
        this.encryptionAlgorithm = algorithm;
    }

    public Algorithm algorithm() {
        return encryptionAlgorithm;
    }

    public static String maskEncryptedText(String value) {
        return PropertyValueEncryptionUtils.isEncryptedValue(value) ? MASKED_ENCRYPTED_TEXT : value;
    }

    public String decryptIfEncrypted(String maybeEncrypted) {
        if (StringUtils.isBlank(maybeEncrypted)) {
            return maybeEncrypted;
        }

        // Trimming before the prefix check lets a value with surrounding spaces still be
        // recognized as wrapped.
        maybeEncrypted = maybeEncrypted.trim();

        if (!PropertyValueEncryptionUtils.isEncryptedValue(maybeEncrypted)) {
            return maybeEncrypted;
        }
        // The algorithm comes from the value's own prefix, not from this object, so values written
        // with another algorithm still decrypt.
        Algorithm decryptionAlgorithm = PropertyValueEncryptionUtils.getAlgorithm(maybeEncrypted);
        try {
            maybeEncrypted = PropertyValueEncryptionUtils.getInnerEncryptedValue(maybeEncrypted);
            StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
            encryptor.setConfig(makeConfig(decryptionAlgorithm));
            return encryptor.decrypt(maybeEncrypted);
        } catch (Throwable problem) {
            logException(problem);
            // If unwrapping has already happened, this returns the inner text without its wrapper,
            // not the caller's original value.
            return maybeEncrypted;
        }
    }

    /**
     * Encrypts the given text with this object's algorithm. The result is not wrapped in "ENC(...)".
     *
     * @param plain The string to encrypt.
     *
     * @return encrypted string.
     */
    public String encrypt(String plain) {
        // A new encryptor is built on every call, so no encryptor state is shared between calls.
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setConfig(makeConfig(encryptionAlgorithm));
        return encryptor.encrypt(plain);
    }

    static SimplePBEConfig makeConfig(Algorithm algorithm) {
        SimplePBEConfig config = new SimplePBEConfig();
        config.setAlgorithm(algorithm.name());
        // The password comes from algorithm.seed(), so decryption has to use the same Algorithm
        // that encrypted the value.
        config.setPassword(algorithm.seed());
        if (algorithm.name().contains("AES")) {
            // AES-based algorithms get a random initialization vector.
            config.setIvGenerator(new RandomIvGenerator());
        }
        return config;
    }

    private void logException(final Throwable problem) {
        if (problem instanceof EncryptionOperationNotPossibleException) {
            logger.debug("Encryption operation is not possible. (Bad input or parameters)");
        } else {
            logger.debug(Messages.encryptionOperationFailed(
                    problem.getMessage() != null ? problem.getMessage() : problem.getClass().getName()));
        }
    }

    /**
     * See if the encryption operation works without problems. Initialization or operation
     * exceptions translate into a negative result.
     *
     * @return {@code true} if no problems arise.
     */
    private boolean seemsToBeWorking() {
        try {
            // Only the three caught exceptions count as "not working"; any other exception
            // propagates out of make.
            encrypt("test");
            return true;
        } catch (AlreadyInitializedException |
                EncryptionInitializationException |
                EncryptionOperationNotPossibleException ignore) {

            return false;
        }
    }
}
