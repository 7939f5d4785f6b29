package valvirel.core.xss;

import valvirel.core.lexer.Result;

/**
 * Thrown by the {@link XssBackend} when a lexer result is a syntax mutation; carries the result the output
 * verification continues with (the mutation in protect mode, a non-mutation copy otherwise).
 */
public final class XssException extends Exception {
    private static final long serialVersionUID = 1L;

    private final transient Result result;

    XssException(final Result result) {
        super(null, null, false, false);
        this.result = result;
    }

    public Result getResult() {
        return result;
    }
}
