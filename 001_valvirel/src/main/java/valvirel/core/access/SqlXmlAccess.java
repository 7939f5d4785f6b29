package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

/**
 * Access methods for java.sql.SQLXML.
 *
 */
public final class SqlXmlAccess extends Access {

  private static SqlXmlAccess access;

  public static void install(SqlXmlAccess access) {
    checkInstall(SqlXmlAccess.access, access);
    SqlXmlAccess.access = access;
  }

  public static SqlXmlAccess get() {
    return access;
  }

  // Methods
  private final MegamorphicMethod<String> getString =
      SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/SQLXML.getString()Ljava/lang/String;");

  public String getString(Object self) {
    return getString.invokeString(self);
  }

}
