package valvirel.core.recompiler;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * <p>
 *     Represents an error during verifying or recompiling a classfile. This error either
 *     indicates a failure in the recompiler or an error in the bytecode.
 */
public final class RecompilerError extends Error {
    private static final String DEFAULT_INVALID_MSG = "Invalid state";
    private static final String DEFAULT_UNSUPPORTED_MSG = "Unsupported operation";

    /**
     * The factories throw rather than return; the return type lets callers write "throw
     * RecompilerError.invalidState(...)" so the compiler sees the path end.
     */
    public static RecompilerError invalidState(String message) {
        // A null message is replaced by the default.
        throw new RecompilerError(message != null ? message : DEFAULT_INVALID_MSG);
    }

    public static RecompilerError invalidState() {
        throw new RecompilerError(DEFAULT_INVALID_MSG);
    }

    static RecompilerError unsupportedOperation (String message) {
        throw new RecompilerError(message != null ? message : DEFAULT_UNSUPPORTED_MSG);
    }

    static RecompilerError unsupportedOperation () {
        throw new RecompilerError(DEFAULT_UNSUPPORTED_MSG);
    }

    private RecompilerError (String message){
        // Every instance is reported to the recompiler self test when it is enabled.
        super(message);

        // Report the error if the recompiler self test is enabled
        BuiltInSelfTest.RECOMPILER.failIfEnabled(this);
    }
}
