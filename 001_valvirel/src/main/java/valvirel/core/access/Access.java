/*
 * Base type for the singleton accessor classes in this package. Each subclass keeps one static
 * instance, which install sets once after checkInstall and get returns. checkAllInstalled opens
 * the core jar and loads every top-level class in this package other than Access itself. It
 * reports to the environment self test any class whose static access field is null or missing.
 * getPlatformLoader supplies the loader that several subclasses use to reach JDK-internal members.
 */
package valvirel.core.access;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvirel.core.CoreJar;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.ClassLoaderUtils;

public abstract class Access {

  /**
   * Rejects a second install and a null instance; the result of failIfEnabledWithThrow is thrown,
   * so the caller's assignment after this call never runs.
   */
  static void checkInstall(Access currentAccess, Access access) {
    if (currentAccess != null || access == null) {
      throw BuiltInSelfTest.ENVIRONMENT.failIfEnabledWithThrow("install failed");
    }
  }

  public static void checkAllInstalled() {
    try {
      JarFile jarFile = null;
      try {
        jarFile = new JarFile(CoreJar.getJarFile());
        Enumeration<JarEntry> jarEntries = jarFile.entries();
        // For example, thisResourceName is "valvirel/core/access/Access.class" and packagePrefix
        // is "valvirel/core/access", which is 20 characters long.
        final String thisResourceName = Access.class.getName().replace('.', '/') + ".class",
            packagePrefix = thisResourceName.substring(0, thisResourceName.lastIndexOf('/'));
        ClassLoader classLoader = Access.class.getClassLoader();
        while (jarEntries.hasMoreElements()) {
          final String jarEntryName = jarEntries.nextElement().getName();
          // Keeps only .class entries directly in this package: for
          // "valvirel/core/access/MapAccess.class", lastIndexOf('/') is 20, which matches the
          // prefix length, while subpackage entries have a later slash and "$" names such as
          // nested EmptyEnumeration are skipped.
          if (jarEntryName.startsWith(packagePrefix)
              && jarEntryName.lastIndexOf('/') == packagePrefix.length()
              && jarEntryName.endsWith(".class")
              && !jarEntryName.contains("$")
              && !jarEntryName.equals(thisResourceName)) {
            String className = jarEntryName.substring(0,
                    jarEntryName.length() - ".class".length()).replace('/', '.');
            Class<?> klass = Class.forName(className, false, classLoader);
            try {
              Field accessField = klass.getDeclaredField("access");
              accessField.setAccessible(true);
              if (accessField.get(null) == null) {
                BuiltInSelfTest.ENVIRONMENT.fail("Access class '" + className + "' is not installed");
              }
            } catch (NoSuchFieldException ignored) {
              BuiltInSelfTest.ENVIRONMENT.fail("field 'access' is missing from Access class '"
                  + className + "'");
            }
          }
        }
      } finally {
        // Closing in finally releases the jar even when loading or reflection throws partway
        // through the scan.
        if (jarFile != null) {
          jarFile.close();
        }
      }
    } catch (Throwable throwable) {
      BuiltInSelfTest.ENVIRONMENT.fail(throwable);
    }
  }

  public static ClassLoader getPlatformLoader() {
    return ClassLoaderUtils.getExtOrPlatformLoader();
  }

}
