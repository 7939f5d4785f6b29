package valvirel.core.privileges;

/**
 * Tells whether the current thread is inside a privileged context, where the rules do not apply.
 */
public interface PrivilegedContext {
	boolean isInsidePrivilegedContext();
}
