/*
 * Defines classes on Java 9 and later by calling the private ClassLoader.defineClass1
 * reflectively, and enumerates system modules through MethodAccess handles on the java.lang.module
 * API. initClassLoader finds the defineClass1 Method once, re-checking the volatile field under
 * the class lock. Lookup failures are reported to BuiltInSelfTest.ENVIRONMENT.
 */
package valvirel.core.utils;

import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Set;

import valvirel.core.logging.BuiltInSelfTest;

public final class Java9Access {

	private static native boolean enableNativeLibrary();
	private static volatile Method ClassLoader_defineClass1;

	public static Class defineClass(ClassLoader classLoader, String name, byte[] b, int off, int len) throws Exception {
		return defineClassReflect(classLoader, name, b, off, len);
	}

	private static Class defineClassReflect(ClassLoader classLoader, String name, byte[] b, int off, int len) throws Exception {
		if (ClassLoader_defineClass1 == null){
			initClassLoader();
		}
		// The target is null because the looked-up defineClass1 takes the loader as its first
		// parameter; the protection domain and source arguments are passed as null.
		return (Class) ClassLoader_defineClass1.invoke(null, classLoader, name, b, off, len, null, null);
	}

	private static synchronized void initClassLoader() {
		if (ClassLoader_defineClass1 == null) {
			try {
				Method m = ClassLoader.class
						.getDeclaredMethod("defineClass1",
								ClassLoader.class,
								String.class, byte[].class, int.class, int.class, ProtectionDomain.class, String.class);
				m.setAccessible(true);
				ClassLoader_defineClass1 = m;
			} catch (Throwable t) {
				BuiltInSelfTest.ENVIRONMENT.fail(t);
			}
		}
	}


	public static final MethodAccess ModuleFinder_ofSystem = new MethodAccess<>(BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleFinder.ofSystem()Ljava/lang/module/ModuleFinder;");
	public static final MethodAccess<Set> ModuleFinder_findAll = new MethodAccess<>(BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleFinder.findAll()Ljava/util/Set;");
	public static final MethodAccess ModuleReference_location = new MethodAccess<>(BuiltInSelfTest.RECOMPILER, "java/lang/module/ModuleReference.location()Ljava/util/Optional;");
	public static final MethodAccess Optional_isPresent = new MethodAccess<>(BuiltInSelfTest.RECOMPILER, "java/util/Optional.isPresent()Z");
	public static final MethodAccess Optional_get = new MethodAccess<>(BuiltInSelfTest.RECOMPILER, "java/util/Optional.get()Ljava/lang/Object;");


	/**
	 * Chains two calls: ModuleFinder.ofSystem() yields the finder, and its findAll() returns the
	 * set of module references.
	 */
	public static Set findAllSystemModules(){
		Object systemModuleFinder = ModuleFinder_ofSystem.invoke(null);
		return ModuleFinder_findAll.invoke(systemModuleFinder);
	}
}
