package valvirel.core.access;

/**
 * Abstract accessor for callable statement OUT parameters, read by 1-based index or by name.
 * Subclasses implement the reads; the map overloads take a type map as Object, and failures
 * surface as Exception.
 */
public abstract class SqlCallableStatementAccess extends Access {

  private static SqlCallableStatementAccess access;

  public static void install(SqlCallableStatementAccess access) {
    checkInstall(SqlCallableStatementAccess.access, access);
    SqlCallableStatementAccess.access = access;
  }

  public static SqlCallableStatementAccess get() {
    return access;
  }

  // Methods
  public abstract Object getObject(Object s, int parameterIndex)throws Exception;

  public abstract Object getObject(Object s, String parameterName) throws Exception;

  public abstract Object getObject(Object s, int parameterIndex, Object map) throws Exception;

  public abstract Object getObject(Object s, String parameterName, Object map) throws Exception;

  /**
   * getString and getNString differ in that getNString reads national character columns such as
   * NCHAR and NVARCHAR.
   */
  public abstract String getString(Object s, int parameterIndex) throws Exception;

  public abstract String getString(Object s, String parameterName) throws Exception;

  public abstract String getNString(Object s, int parameterIndex) throws Exception;

  public abstract String getNString(Object s, String parameterName) throws Exception;

}
