/*
 * Defines classes from raw bytecode on a Java 8 style runtime and lists the boot class path as
 * URLs. defineClass prefers UnsafeUtils. When that throws, or the host is an IBM JRE, it falls
 * back to the private Proxy.defineClass0, which is looked up once and cached. On IBM that method
 * is reached through NativeMethodAccessorImpl.invoke0 instead of a direct Method.invoke. Both
 * cached methods use a volatile field that is checked before a synchronized initializer, which
 * checks it again.
 */
package valvirel.core.utils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import valvirel.core.env.JREInfo;
import valvirel.core.logging.BuiltInSelfTest;

public final class Java8Access {

	private static volatile Method NativeMethodAccessorImpl_invoke0;
	private static volatile Method Proxy_defineClass0;

	static Class defineClass(ClassLoader classLoader, String name, byte[] b, int off, int len) throws Exception {
		if (!JREInfo.getHostInfo().isIBM()){
			try {
				return UnsafeUtils.defineClass(name, b, off, len, classLoader, null);
			} catch (Throwable t) {
				// Retry reflect way
			}
		}
		if (Proxy_defineClass0 == null) {
			initProxy();
		}
		// Argument order matches the defineClass0 signature: loader, name, bytes, offset, length.
		final Object[] params = new Object[]{classLoader, name, b, off, len};
		try {
			if (JREInfo.getHostInfo().isIBM()) {
				// On IBM JRE defineClass0 is called through sun.reflect.NativeMethodAccessorImpl
				if (NativeMethodAccessorImpl_invoke0 == null) {
					initNativeMethodAccessorImpl();
				}
				return (Class) NativeMethodAccessorImpl_invoke0.invoke(null, Proxy_defineClass0, null, params);
			} else {
				return (Class) Proxy_defineClass0.invoke(null, params);
			}
		} catch (InvocationTargetException e) {
			// Unwraps the reflective wrapper so callers see the exception thrown by the define
			// call itself.
			throw ReflectionUtils.deInvoke(e);
		}
	}

	private static synchronized void initNativeMethodAccessorImpl() {
		if (NativeMethodAccessorImpl_invoke0 == null) {
			try {
			Method m = Class
					.forName("sun.reflect.NativeMethodAccessorImpl")
					.getDeclaredMethod("invoke0", Method.class, Object.class, Object[].class);
			m.setAccessible(true);
			NativeMethodAccessorImpl_invoke0 = m;
			} catch (Throwable t) {
				BuiltInSelfTest.ENVIRONMENT.fail(t);
			}
		}
	}

	private static synchronized void initProxy() {
		if (Proxy_defineClass0 == null) {
			try {
				Method m = Proxy.class
						.getDeclaredMethod("defineClass0",
								ClassLoader.class, String.class, byte[].class, int.class, int.class);
				m.setAccessible(true);
				Proxy_defineClass0 = m;
			} catch (Throwable t) {
				BuiltInSelfTest.ENVIRONMENT.fail(t);
			}
		}
	}

	public static List<URL> getBootstrapURLs(){
		String bootpath = System.getProperty("sun.boot.class.path");
		// Each path-separator entry becomes one URL, so "a.jar:b.jar" on a Unix-like host gives
		// two; entries that cannot form a URL are dropped.
		String[] bootstrapPathEntries = bootpath.split(File.pathSeparator);
		List<URL> list = new ArrayList<>();
		for (String spath : bootstrapPathEntries){
			try {
				list.add(new File(spath).toURL());
			} catch (MalformedURLException e) {
			}
		}
		return list;
	}
}
