/*
 * Wraps an object so that proxy lookup uses the ClassLoader that loaded that object's class.
 */
package valvirel.core.proxies;

public abstract class Namespace {
	public static Namespace of(final Object instance) {
		return new Namespace() {
			@Override
			ClassLoader getClassLoader() {
				return instance.getClass().getClassLoader();
			}
		};
	}
	
	abstract ClassLoader getClassLoader();
}
