/*
 * Builds proxy instances along one path: newProxy asks findProxyImpl for an implementation, trying
 * lastImpl, then the name map, then loading the super type and scanning the class map. Only on a
 * miss does it lock and define a generated class in a fresh ProxyLoader, recording its proxy-field
 * offset in a ProxyImpl. newProxyInstance then allocates that class and writes the ObjectProxy
 * reference into the field. Because the three static caches are shared across threads, a generated
 * class is defined only inside the lock.
 */
package valvirel.core.proxies;

import java.util.List;

import valvirel.core.cache.ConcurrentMultimap;
import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.ClassName;
import valvirel.core.utils.UnsafeUtils;

/**
 * Creates instances of generated proxy implementation classes, each holding a reference to its ObjectProxy.
 * Generated implementations are cached by super type class and by super type name, per ClassLoader and
 * proxy interfaces; generation of a new implementation is synchronized on this class.
 */
final class ObjectProxyFactory {
	/**
	 * Keyed by the loaded super type and filled only when a new implementation class is defined;
	 * it is scanned both outside and inside the class lock.
	 */
	private static ConcurrentMultimap<Class<?>, ProxyImpl> PREV_PROXIES_BY_CLASS = new ConcurrentMultimap<>();
	/**
	 * Keyed by the dotted super type name, so a hit avoids Class.forName; it is filled after each
	 * lookup that had to load the class.
	 */
	private static ConcurrentMultimap<String, ProxyImpl> PREV_PROXIES_BY_NAME = new ConcurrentMultimap<>();
	/**
	 * One-entry cache holding the most recently found implementation, checked before either map.
	 */
	private static ProxyImpl lastImpl;
	
	@SuppressWarnings("ClassMayBeInterface")
	static final class ProxyImpl {
		private final ClassLoader loader;
		private final Class<?> superType;
		private final List<Class<?>> proxyInterfaces;
		private final Class<?> implType;
		/**
		 * Offset of the generated class's proxy field, used to store the ObjectProxy into
		 * instances that were created without running a constructor.
		 */
		private final long proxyFieldOffset;
		
		static ProxyImpl make(final ClassLoader aLoader, final Class<?> aParentClass, final List<Class<?>> aProxyInterfaces, final Class<?> aProxyChildClass) throws NoSuchFieldException {
			// The generated class must declare ObjectProxyGenerator.PROXY_FIELD_NAME; otherwise
			// NoSuchFieldException reaches makeProxy's catch and becomes an
			// UnsupportedOperationException.
			final long pfo = UnsafeUtils.objectFieldOffset(aProxyChildClass.getDeclaredField(ObjectProxyGenerator.PROXY_FIELD_NAME));
			return new ProxyImpl(aLoader, aParentClass, aProxyInterfaces, aProxyChildClass, pfo);
		}
		
		ProxyImpl(final ClassLoader aLoader, final Class<?> aSuperType, final List<Class<?>> aProxyInterfaces, final Class<?> aImplType, final long aProxyFieldOffset) {
			loader = aLoader;
			superType = aSuperType;
			proxyInterfaces = aProxyInterfaces;
			implType = aImplType;
			proxyFieldOffset = aProxyFieldOffset;
		}
		
		/**
		 * Serves class requests from the ProxyLoader that defined implType by returning the exact
		 * Class objects recorded here; null tells that loader to fall back to parent delegation.
		 */
		private Class<?> loadClass(final String aTypeName) {
			// Ensures returned class is the exact that was requested
			if (aTypeName.equals(superType.getName())) {
				return superType;
			}
			if (aTypeName.equals(implType.getName())) {
				return implType;
			}
			for (Class<?> i: proxyInterfaces) {
				if (aTypeName.equals(i.getName())) {
					return i;
				}
			}

			// If we don't hit the above asked type name, impl has no business with this request
			return null;
		}
		
		/**
		 * Cache-match predicates compare the loader and the super type by identity and the
		 * interfaces by list equality, so interface order matters; the ClassName overload compares
		 * the type name only, so a match can be found before the class is loaded.
		 */
		private boolean equals(final ClassLoader l, final Class<?> p, final List<Class<?>> i) { return loader == l && superType == p && proxyInterfaces.equals(i); }
		private boolean equals(final ClassLoader l, final ClassName p, final List<Class<?>> i) { return loader == l && superType.getName().equals(p.getDotName()) && proxyInterfaces.equals(i); }
		
		@Override
		public boolean equals(final Object o) {
			if (this == o) { return true; }
			if (o == null || getClass() != o.getClass()) { return false; }
			
			final ProxyImpl proxyImpl = (ProxyImpl) o;
			return loader == proxyImpl.loader && superType == proxyImpl.superType && proxyInterfaces.equals(proxyImpl.proxyInterfaces);
		}
		
		@Override
		public int hashCode() {
			int result = (loader != null ? loader.hashCode() : 0);
			result = 31 * result + (superType != null ? superType.hashCode() : 0);
			result = 31 * result + proxyInterfaces.hashCode();
			return result;
		}
	}
	
	static Object newProxy(final ObjectProxy caller, final Namespace namespace, final ClassName objectClassName, final List<Class<?>> superInterfaces) {
		return newProxyInstance(caller, findProxyImpl(caller.getClass(), namespace.getClassLoader(), objectClassName, superInterfaces));
	}
	
	static <OP extends ObjectProxy> ProxyImpl findProxyImpl(final Class<OP> objectProxyChildClass, final ClassLoader loader, final ClassName objectClassName, final List<Class<?>> superInterfaces) {
		// lastImpl is read once into a local, so the check and the return use the same value even
		// if another thread replaces it meanwhile.
		ProxyImpl ret = lastImpl;
		if (ret != null && ret.equals(loader, objectClassName, superInterfaces)) {
			return ret;
		}
		
		// For example, a request for the same name but with different interfaces misses lastImpl
		// and scans every ProxyImpl cached under that name.
		for (ProxyImpl proxyImpl : PREV_PROXIES_BY_NAME.getValues(objectClassName.getDotName())) {
			if (proxyImpl.equals(loader, objectClassName, superInterfaces)) {
				lastImpl = proxyImpl;
				return proxyImpl;
			}
		}
		
		return proxyImplByLookup(objectProxyChildClass, loader, objectClassName, superInterfaces);
	}
	
	@SuppressWarnings("unchecked")
	private static <OP extends ObjectProxy> ProxyImpl proxyImplByLookup(final Class<OP> objectProxyChildClass, final ClassLoader loader, final ClassName objectClassName, final List<Class<?>> superInterfaces) {
		// ... use objectClassName to find (resp. load, resp. generate) the proxy's super class .. 
		try {
			// Passing false to Class.forName loads the super type through the requested loader
			// without running its static initializers.
			final ProxyImpl ret = lookupProxy(objectProxyChildClass, loader, Class.forName(objectClassName.getDotName(), false, loader), superInterfaces);
			// Recording under the name lets the next findProxyImpl for this name and loader be
			// answered without Class.forName.
			PREV_PROXIES_BY_NAME.put(objectClassName.getDotName(), ret);	// for direct caching
			return ret;
		} catch (final ClassNotFoundException e) {
			BuiltInSelfTest.REFLECTION.failIfEnabled(e);
			throw new UnsupportedOperationException("Unable to load object proxy for " + objectClassName.getDotName());
		}
	}
	
	@SuppressWarnings("unchecked")
	private static Object newProxyInstance(final ObjectProxy proxy, final ProxyImpl info) {
		// allocateInstance skips every constructor of implType, leaving fields at their default
		// values apart from the proxy reference written next.
		final Object ret = UnsafeUtils.allocateInstance(info.implType);
		UnsafeUtils.putObject(ret, info.proxyFieldOffset, proxy);
		return ret;
	}
	
	private static <OP extends ObjectProxy> ProxyImpl lookupProxy(final Class<OP> objectProxyChildClass, final ClassLoader loader, final Class<?> objectType, final List<Class<?>> superInterfaces) {
		// Double-checked: a first scan without the lock, then a re-scan under it, so two threads
		// asking for the same type define the class once.
		ProxyImpl implType = getProxyImpl(loader, objectType, superInterfaces);
		if (implType == null) {
			synchronized (ObjectProxyFactory.class) {
				implType = getProxyImpl(loader, objectType, superInterfaces);
				if (implType == null) {
					implType = makeProxy(objectProxyChildClass, loader, objectType, superInterfaces);
				}
			}
		}
		lastImpl = implType;
		return implType;
	}
	
	private static ProxyImpl getProxyImpl(final ClassLoader loader, final Class<?> objectType, final List<Class<?>> superInterfaces) {
		for (final ProxyImpl proxyImpl : PREV_PROXIES_BY_CLASS.getValues(objectType)) {
			if (proxyImpl.equals(loader, objectType, superInterfaces)) {
				return proxyImpl;
			}
		}
		return null;
	}
	
	/** Generates and registers a new proxy implementation, unless a matching one is already cached */
	private static <OP extends ObjectProxy> ProxyImpl makeProxy(final Class<OP> objectProxyChildClass, final ClassLoader loader, final Class<?> objectType, final List<Class<?>> superInterfaces) {
		ProxyImpl implType = getProxyImpl(loader, objectType, superInterfaces);
		if (implType == null) {
			try {
				implType = injectProxy(loader, objectType, superInterfaces, objectProxyChildClass, new ObjectProxyGenerator<>(loader, objectType, superInterfaces, objectProxyChildClass));
			} catch (final Throwable e) {
				BuiltInSelfTest.REFLECTION.failIfEnabled(e);
				throw new UnsupportedOperationException("Object proxy generator failed for type '" + objectType.getName() + "'");
			}
		}
		return implType;
	}
	
	private static <OP extends ObjectProxy> ProxyImpl injectProxy(final ClassLoader parent, final Class<?> objectType, final List<Class<?>> superInterfaces, final Class<OP> objectProxyChildClass, final ObjectProxyGenerator<OP> gen) throws Exception {
		// Each implementation gets its own ProxyLoader whose parent is the caller's loader.
		final ProxyImpl implType = new ProxyLoader<>(parent, objectProxyChildClass).defineProxy(gen.getProxyName(), gen.getProxyCode(), objectType, superInterfaces);
		PREV_PROXIES_BY_CLASS.put(objectType, implType);
		return implType;
	}
	
	/** ClassLoader that defines a single generated proxy class and resolves the types it refers to */
	private static final class ProxyLoader<OP extends ObjectProxy> extends ClassLoader implements ValvirelClassLoader {
		private final Class<OP> objectProxyChildClass;
		private ProxyImpl proxyImpl;
		
		private ProxyLoader(final ClassLoader parent, final Class<OP> aObjectProxyChildClass) {
			super(parent);
			this.objectProxyChildClass = aObjectProxyChildClass;
		}
		
		@Override
		public Class<?> loadClass(final String name) throws ClassNotFoundException {
			return loadClass(name, false);
		}
		
		@Override
		public Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
			// ObjectProxy, ObjectProxyImpl and the ObjectProxy subclass are returned directly, so
			// the generated class links to the same Class objects the factory uses, whatever the
			// parent loader would resolve.
			if (name.equals(ObjectProxy.class.getName())) {
				return ObjectProxy.class;
			}
			if (name.equals(ObjectProxyImpl.class.getName())) {
				return ObjectProxyImpl.class;
			}
			if (name.equals(objectProxyChildClass.getName())) {
				return objectProxyChildClass;
			}

			// If we have a proxyImpl for this loader, see whether it can thoroughly handle this request
			if (proxyImpl != null) {
				final Class<?> ret = proxyImpl.loadClass(name);
				if (ret != null) {
					return ret;
				}
			}

			// Delegate all others to the default loading
			return super.loadClass(name, resolve);
		}
		
		private ProxyImpl defineProxy(final ClassName proxyName, final byte[] bytes, final Class<?> superType, final List<Class<?>> superInterfaces) throws Exception {
			// A ProxyLoader defines exactly one class; a second call throws.
			if (proxyImpl != null) {
				throw new UnsupportedOperationException();
			}
			
			final Class<?> proxyType = super.defineClass(proxyName.getDotName(), bytes, 0, bytes.length);
			// getParent() is the caller's loader, so ProxyImpl.loader matches the loader used in
			// cache lookups rather than this ProxyLoader.
			proxyImpl = ProxyImpl.make(getParent(), superType, superInterfaces, proxyType);
			return proxyImpl;
		}
	}
}
