/*
 * Setup failure that the factories log but tolerate, still returning the instance.
 */
package valvirel.core.policy;

class MinorInvalidPolicyFilesException extends InvalidPolicyFilesException {

    MinorInvalidPolicyFilesException(String msg) {
        super(msg);
    }

}
