package valvirel.core.env;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvirel.core.Messages;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.utils.ClassLoaderAccess;

/**
 * Loads the bootstrap trampoline class.
 * Injects the other trampoline classes.
 * 
 */
public final class TrampolineLoader {
	/**
	 * Slash-separated form of the trampoline package, as used in class file resource paths.
	 */
	public static final String VALVIREL_CORE_TRAMPOLINES_PACKAGE_INT = "valvirel/core/trampolines";
	public static final String BOOTSTRAP_TRAMPOLINE_CLASS_NAME = "valvirel.core.trampolines.BootstrapTrampoline";
	/**
	 * Jar directory holding the Java 9+ builds of trampolines, laid out with the same package path
	 * beneath it.
	 */
	private static final String JAVA9_PLUS_DIRECTORY = "Java9plus/";
	private static final String TRAMPOLINE_DIRECTORY = "valvirel/core/trampolines";

	/**
	 * Injected in this order before any jar entry. BootstrapTrampoline must come first: every
	 * later injection checks against it, and that check throws InternalError if it is not yet in
	 * the bootstrap loader.
	 */
	private static final String[] PRIORITY_TRAMPOLINES = {
		BOOTSTRAP_TRAMPOLINE_CLASS_NAME,
		"valvirel.core.trampolines.ProfilerTrampoline",
		"valvirel.core.trampolines.TraceExceptionsTrampoline",
		"valvirel.core.trampolines.TaintTrampoline"
	};

	private static Class<?> bootstrapType;

	private static boolean java9Plus;

	/**
	 * Injects the priority trampolines and then every trampoline class found in the given jar,
	 * the Java version specific ones first.
	 *
	 * @param jreInfo information about the running JRE
	 * @param valvirelJar the jar file containing the trampoline classes
	 * @throws UnsupportedOperationException if the trampolines could not be loaded.
	 */
	public static void loadCoreTrampolines(JREInfo jreInfo, File valvirelJar) {
		final Set<Class<?>> trampolines = new HashSet<>();
		try {
			// Set before any load, because loadTrampolineCode reads it to choose the Java 9+
			// resource.
			java9Plus = jreInfo.isJava9Plus();
			// Loads and injects the bootstrap trampoline.
			for (String name : PRIORITY_TRAMPOLINES) {
				loadTrampoline(name);
			}
			
			// Loads and injects the trampolines.
			final JarFile jar = new JarFile(valvirelJar);
			// The Java 9+ pass must run before the generic pass. loadTrampoline returns an already
			// loaded class, so a name injected here is not replaced by its generic build later.
			try {
				// First load the Java version specific trampolines [Java9+]
				Enumeration<JarEntry> entries = jar.entries();
				while (entries.hasMoreElements()) {
					String entryName = entries.nextElement().getName();
					String name = getVersionSpecificTrampoline(jreInfo, entryName);
					if (name != null) {
						final Class<?> cls = loadTrampoline(name);
						if (cls != null) {
							trampolines.add(cls);
						}
					}
				}

				// Second load other trampolines
				entries = jar.entries();
				while (entries.hasMoreElements()) {
					String entryName = entries.nextElement().getName();
					String name = getGenericTrampoline(entryName);
					if (name != null) {
						final Class<?> cls = loadTrampoline(name);
						if (cls != null) {
							trampolines.add(cls);
						}
					}
				}

			} finally {
				jar.close();
			}
		} catch (Throwable e) {
			// Reports the failure to the built-in self-test if it is enabled.
			BuiltInSelfTest.ENVIRONMENT.failIfEnabled(e);
			ConsoleLogger.getInstance().severe(Messages.INVALID_CONFIGURATION);
			throw new UnsupportedOperationException(Messages.INVALID_CONFIGURATION);
		}
	}

	/**
	 * Resolved only through the bootstrap loader (null) and cached. A copy defined by any other
	 * loader is rejected.
	 */
	private static Class<?> getBootstrapTrampoline() {
		if (bootstrapType == null) {
			try {
				bootstrapType = Class.forName(BOOTSTRAP_TRAMPOLINE_CLASS_NAME, false, null);
				if (bootstrapType.getClassLoader() != null)
					throw new InternalError("Invalid bootstrap trampoline");
			} catch (ClassNotFoundException e) {
				throw new InternalError("Bootstrap trampoline not found");
			}
		}
		return bootstrapType;
	}

	private static Class<?> injectTrampoline(String name, byte[] code, int offset, int length) throws Exception {
        // Defines the class in the bootstrap class loader.
		return ClassLoaderAccess.defineClass(null, name, code, offset, length);
	}

	/**
	 * Looks for the Java 9+ copy first when running on Java 9+, and otherwise uses the resource at
	 * the plain package path.
	 */
	private static byte[] loadTrampolineCode(String name) throws Exception {
		final String resourceName = name.replace('.', '/') + ".class";
		final ClassLoader classLoader = TrampolineLoader.class.getClassLoader();
		InputStream entry = java9Plus ? openResource(classLoader, JAVA9_PLUS_DIRECTORY + resourceName) : null;
		final byte[] code;
		if (entry == null) {
			entry = openResource(classLoader, resourceName);
		}
		code = new byte[entry.available()];
		
		// The loop stops early at end of stream, so a short stream leaves the rest of the array as
		// zeros.
		for (int loaded = 0; loaded < code.length;) {
			final int n = entry.read(code, loaded, code.length - loaded);
			if (n < 0)
				break;
			loaded += n;
		}
		entry.close();
		return code;
	}

	/**
	 * A null loader means this class sits in the bootstrap loader, so system resources are
	 * searched instead.
	 */
	private static InputStream openResource(ClassLoader classLoader, String resourceName) {
		return classLoader == null ? ClassLoader.getSystemResourceAsStream(resourceName)
				: classLoader.getResourceAsStream(resourceName);
	}

	/**
	 * Injects a class into the bootstrap class loader unless it is already loaded there.
	 * 
	 * @param name the name of the trampoline to inject
	 * @return the class, or null if its class file version is not supported
	 */
	private static Class<?> loadTrampoline(String name) throws Exception {
		try {
			// First check if the class was already injected.
			return Class.forName(name, false, null);

		} catch (ClassNotFoundException e) {
			// Loads the class data from the proper class loader.
			final byte[] code = loadTrampolineCode(name);
			// Injects the class.
			try {
				// Define the class
				final Class<?> injectedType = injectTrampoline(name, code, 0, code.length);

				// Tries to load the class with and without class loader to check if is properly injected.
				final Class<?> propertyType = Class.forName(name, false, null);
				final Class<?> propertyType2 = Class.forName(name, false, TrampolineLoader.class.getClassLoader());

				// The class must be a trampoline defined by the bootstrap class loader.
				if (!getBootstrapTrampoline().isAssignableFrom(injectedType)
						|| injectedType.getClassLoader() != null || propertyType.getClassLoader() != null
						|| propertyType2.getClassLoader() != null
						|| injectedType != propertyType || injectedType != propertyType2) {
					BuiltInSelfTest.ENVIRONMENT.fail("Trampoline injection failed");
				}

				return injectedType;
			} catch (UnsupportedClassVersionError ucve) {
				return null;
			}
		}
	}

	/**
	 * Check if an entry of the jar file is a trampoline class.
	 * 
	 * @param entry entry to be checked.
	 * @return class name or null if it is not a trampoline class.
	 */
	private static String getGenericTrampoline(String entry) {
		return getTrampolineClass(entry);
	}

	/**
	 * Check if an entry of the jar file is a trampoline class.
	 * 
	 * @param entry entry to be checked.
	 * @return class name or null if it is not a trampoline class.
	 */
	private static String getTrampolineClass(String entry) {
		if (!entry.startsWith(TRAMPOLINE_DIRECTORY)
				// There is a directory separator after the directory name.
				|| entry.lastIndexOf('/') != TRAMPOLINE_DIRECTORY.length()
				|| !entry.endsWith(".class")) {
			return null;
		}
		return entry.replace('/', '.').substring(0, entry.length() - ".class".length());
	}

	// Maps entries of the Java 9+ directory to trampoline class names when running on Java 9+.
	private static String getVersionSpecificTrampoline(JREInfo jreInfo, String entry) {
		if (jreInfo.isJava9Plus()
				&& entry.startsWith(JAVA9_PLUS_DIRECTORY)) {
			return getTrampolineClass(entry.substring(JAVA9_PLUS_DIRECTORY.length()));
		}
		return null;
	}

}
