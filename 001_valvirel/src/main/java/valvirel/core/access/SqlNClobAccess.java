/*
 * Reads a substring of an NClob through a handle built by SqlAccessUtils from the
 * java.sql.NClob.getSubString descriptor. pos is 1-based, and invokeString returns the result
 * typed as String.
 */
package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

/**
 * Access methods for java.sql.NClob.
 *
 */
public final class SqlNClobAccess extends Access {

  private static SqlNClobAccess access;

  public static void install(SqlNClobAccess access) {
    checkInstall(SqlNClobAccess.access, access);
    SqlNClobAccess.access = access;
  }

  public static SqlNClobAccess get() {
    return access;
  }

  // Methods
  private final MegamorphicMethod<String> getSubString =
      SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/NClob.getSubString(JI)Ljava/lang/String;");

  public String getSubstring(Object self, long pos, int length) {
    return getSubString.invokeString(self, pos, length);
  }

}
