/*
 * Calls the two DataSource getConnection overloads on Object receivers. Both go through
 * MegamorphicMethod handles built by SqlAccessUtils.forJavaOrJavaxSqlInterface from descriptors.
 * Each returns the resulting Connection as Object.
 */
package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

/**
 * Access methods for javax.sql.DataSource.
 *
 */
public class SqlDataSourceAccess extends Access {

  private static SqlDataSourceAccess access;

  public static void install(SqlDataSourceAccess access) {
    checkInstall(SqlDataSourceAccess.access, access);
    SqlDataSourceAccess.access = access;
  }

  public static SqlDataSourceAccess get() {
    return access;
  }

  // Methods
  private final MegamorphicMethod<Object> getConnection =
      SqlAccessUtils.forJavaOrJavaxSqlInterface("javax/sql/DataSource.getConnection()Ljava/sql/Connection;");

  public Object getConnection(Object self) {
    return getConnection.invoke(self);
  }

  /**
   * The descriptor takes two Strings, which are the username and password, and returns a
   * Connection; both are passed through unchanged.
   */
  private final MegamorphicMethod<Object> getConnectionStringString =
      SqlAccessUtils.forJavaOrJavaxSqlInterface(
          "javax/sql/DataSource.getConnection(Ljava/lang/String;Ljava/lang/String;)" +
              "Ljava/sql/Connection;");

  public Object getConnection(Object self, String username, String password) {
    return getConnectionStringString.invoke(self, username, password);
  }


}
