package valvirel.core.utils;

import valvirel.core.env.JREInfo;
import valvirel.core.recompiler.ClassFileInfo;

/**
 * Defines classes in a given class loader, choosing the access path by the host JRE version.
 */
public final class ClassLoaderAccess
{
	/**
	 * Defines a class in the specified class loader from the trimmed bytes of the class file info.
	 */
	public static Class defineClass(ClassLoader classLoader, String classPathName,
									ClassFileInfo clfi)throws Exception
	{
	    // The whole trimmed array is passed, from offset 0 to its full length.
	    byte[] bytes=clfi.getBytesTrimmed();
		return defineClass(classLoader, classPathName, bytes, 0, bytes.length);
	}

	/**
	 * Defines a class in the specified class loader, using Java9Access on Java 9+ and Java8Access otherwise.
	 */
	public static Class defineClass(ClassLoader classLoader,String classPathName,
									byte[] actualClassFile,int actualOffset,int actualLimit)
			throws Exception{

		// The JRE version is checked on every call; both paths receive the same arguments.
		if(JREInfo.getHostInfo().isJava9Plus())
			return Java9Access.defineClass(classLoader,classPathName,actualClassFile,actualOffset,actualLimit);
		else
			return Java8Access.defineClass(classLoader,classPathName,actualClassFile,actualOffset,actualLimit);
	}

}
