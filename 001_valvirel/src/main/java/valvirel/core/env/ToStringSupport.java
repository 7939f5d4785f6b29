/*
 * Holds one process-wide toString strategy: the first subclass instance constructed registers
 * itself, and a second construction throws. The static toString delegates to that instance, or
 * falls back to the object's own toString when none exists.
 */
package valvirel.core.env;

public abstract class ToStringSupport {

	private static ToStringSupport support;

	protected ToStringSupport() {
		if (support != null) {
			throw new UnsupportedOperationException();
		}
		support = this;
	}

	protected abstract String toStringImpl(Object object);

	public static String toString(Object object) {
		var current = ToStringSupport.support;
		if (current != null) {
			return current.toStringImpl(object);
		}

		// builtin implementation which does not handle recursions
		return object.toString();
	}
}
