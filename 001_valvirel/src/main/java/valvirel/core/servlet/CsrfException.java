/*
 * Checked exception carrying only a message, for CSRF handling in this package.
 */
package valvirel.core.servlet;

final class CsrfException extends Exception  {
    private static final long serialVersionUID = 1L;

    /**
     * @param msg_ String
     */
    CsrfException(final String msg_) {
        super(msg_);
    }
}
