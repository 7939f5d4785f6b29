package valvirel.core.proxies;

import java.util.Collections;
import java.util.List;

import valvirel.core.utils.ClassName;

/**
 * Instances of subclasses of this class will be used as proxies of the actual object
 */
public abstract class ObjectProxy {
	/**
	 * Shared empty list meaning the generated impl implements no extra interfaces.
	 */
	public static final List<Class<?>> NO_SUPER_INTERFACES = Collections.emptyList();
	
	private final Object impl;
	
	/**
	 * The impl is created while this constructor runs, before subclass fields are assigned; it
	 * only stores the reference to this.
	 */
	protected ObjectProxy(final Namespace namespace, final ClassName objectClass) {
		impl = ObjectProxyFactory.newProxy(this, namespace, objectClass, NO_SUPER_INTERFACES);
	}
	
	protected ObjectProxy(final Namespace namespace, final ClassName objectClass, final List<Class<?>> superInterfaces) {
		impl = ObjectProxyFactory.newProxy(this, namespace, objectClass, superInterfaces);
	}
	
	public final Object getImpl() {
		return impl;
	}
}
