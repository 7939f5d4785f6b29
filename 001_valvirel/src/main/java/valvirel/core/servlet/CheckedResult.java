package valvirel.core.servlet;

/**
 * What an output proxy does with the data it was asked to write, once the verifier has checked it.
 */
enum CheckedResult {
    /** Write the data as given. */
    ALLOWED,
    /** A syntax mutation: the output was closed, write nothing. */
    DENIED,
    /** The verifier wrote the modified data itself. */
    CONSUMED,
    /** The verifier holds the data until more comes. */
    BUFFERED;

    boolean isAllowed() {
        return this == ALLOWED;
    }

    boolean isDenied() {
        return this == DENIED;
    }

    boolean isConsumed() {
        return this == CONSUMED;
    }
}
