package valvirel.core.privileges;

/**
 * Enters and leaves the privileged context of the current thread.
 */
public interface PrivilegedContextController extends PrivilegedContext {
	void startPrivilegedContext();

	void endPrivilegedContext();
}
