package valvirel.core.security.sanitize;

/**
 * The outcome of sanitizing a payload: the request may use it, or it must be refused.
 */
public enum SanitizerResult {
    SAFE,
    ATTACK
}
