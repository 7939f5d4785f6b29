package renlera.impl.core;

/**
 * A rule of an app is invalid; the message says which and why.
 */
public class InvalidArmrRuleException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidArmrRuleException(String message) {
		super(message);
	}
}
