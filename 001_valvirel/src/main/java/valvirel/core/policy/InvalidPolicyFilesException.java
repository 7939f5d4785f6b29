/*
 * Major policy setup failure; the factories return null when it is thrown.
 */
package valvirel.core.policy;

class InvalidPolicyFilesException extends Exception {

    InvalidPolicyFilesException(String msg) {
        super(msg);
    }

}
