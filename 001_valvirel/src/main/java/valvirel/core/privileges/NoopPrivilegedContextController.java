/*
 * A privileged-context controller that keeps no state and always reports being inside a privileged
 * context.
 */
package valvirel.core.privileges;

public class NoopPrivilegedContextController implements PrivilegedContextController {
	@Override public void startPrivilegedContext() {}
	@Override public void endPrivilegedContext() {}
	@Override public boolean isInsidePrivilegedContext() { return true; }
}
