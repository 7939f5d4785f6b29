package valvirel.core.utils;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Static helpers for locating the JRE's root class loader and reading JRE class files.
 */
public final class ClassLoaderUtils
{
	/**
	 * The top-most ancestor of the system class loader (Extensions or Platform ClassLoader).
	 */
	private static final ClassLoader platformClassLoader;

	/**
	 * Walks up from the system loader; the loop ends at the loader whose getParent() is null.
	 */
	static
	{
		ClassLoader probablyPlatformClassLoader = ClassLoader.getSystemClassLoader();
		while(probablyPlatformClassLoader.getParent()!=null)
			probablyPlatformClassLoader=probablyPlatformClassLoader.getParent();
        platformClassLoader=probablyPlatformClassLoader;
		// A failure here is reported through the CLASSLOADING self-test rather than thrown from
		// this block.
		if(platformClassLoader == null || platformClassLoader.getParent()!=null)
            BuiltInSelfTest.CLASSLOADING.fail("Invalid Platform ClassLoader '" + platformClassLoader+"'");
    }

	/**
	 * Returns the Extensions ClassLoader or the Platform ClassLoader, whichever is the root of the system loader chain.
	 */
	public static ClassLoader getExtOrPlatformLoader()
	{
		return platformClassLoader;
	}

	/**
	 * Reads the class file bytes of the given class through the system class loader's resources.
	 */
	public static byte[] getJREClassFile(Class clazz)
	{
		return getJREClassFile(clazz.getName());
	}

	private static byte[] getJREClassFile(String className)
	{
		try {
			// Example: java.lang.String becomes java/lang/String.class; nested classes keep their
			// '$' in the name.
			String classAsFilePath=className.replace('.','/')+".class";//className must be fully qualified
			// The resource is read through the system class loader, not through the loader of the
			// given class.
			return InputStreamUtils.getBytes(ClassLoader.getSystemResourceAsStream(classAsFilePath));
		} catch(Exception failed) {
			// Any exception is handed to the CLASSLOADING self-test, which supplies the value
			// thrown.
			throw BuiltInSelfTest.CLASSLOADING.failIfEnabledWithThrow(failed);
		}
	}
}
