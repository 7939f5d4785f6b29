package renlera.java;

import renlera.core.ArmrException;

/**
 * This class is used to wrap a Java Throwable as an ArMR exception.
 *
 */
public final class JavaException extends ArmrException {
	/**
	 * Keeps the given Throwable; toThrowable hands back that same instance.
	 */
	public JavaException(Throwable exception) {
		this.exception = exception;
	}
	
	public Throwable toThrowable() {
		return exception;
	}
	
	private final Throwable exception;
}
