package valvirel.core.security.sanitize;

/**
 * Thrown by the {@link Inspector} when a sanitization rule classifies a payload as an attack.
 * One instance is thrown every time, so it carries no stack trace.
 */
public final class SanitizerException extends Exception {
    private static final long serialVersionUID = 1L;

    SanitizerException() {
        super("A payload has been classified as malicious", null, false, false);
    }
}
