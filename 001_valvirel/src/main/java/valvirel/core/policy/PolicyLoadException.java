/*
 * Checked exception that wraps the cause of a failed policy load.
 */
package valvirel.core.policy;

public class PolicyLoadException extends Exception {

    PolicyLoadException(Throwable cause) {
        super(cause);
    }
}
