package valvirel.core.access;

/**
 * Abstract accessor for reading the current ResultSet row by 1-based column index or by column
 * label. Subclasses implement it, and getArray returns the SQL ARRAY value as Object.
 */
public abstract class SqlResultSetAccess extends Access {

  private static SqlResultSetAccess access;

  public static void install(SqlResultSetAccess access) {
    checkInstall(SqlResultSetAccess.access, access);
    SqlResultSetAccess.access = access;
  }

  public static SqlResultSetAccess get() {
    return access;
  }

  // Methods
  public abstract Object getObject(Object rs, int column_index) throws Exception;

  public abstract Object getObject(Object rs, String column_label) throws Exception;

  public abstract Object getArray(Object rs, int column_index) throws Exception;

  public abstract Object getArray(Object rs, String column_label) throws Exception;

  public abstract String getString(Object rs, int column_index) throws Exception;

  public abstract String getString(Object rs, String column_label) throws Exception;

  /**
   * getNString reads national character columns; getString reads the value as a regular String.
   */
  public abstract String getNString(Object rs, int column_index) throws Exception;

  public abstract String getNString(Object rs, String column_label) throws Exception;

}
