package valvirel.core.access;

/**
 * Abstract accessor for two DatabaseMetaData strings, the connection URL and the database product
 * name; subclasses implement them and may throw Exception.
 */
public abstract class SqlDatabaseMetaDataAccess extends Access {

  private static SqlDatabaseMetaDataAccess access;

  public static void install(SqlDatabaseMetaDataAccess access) {
    checkInstall(SqlDatabaseMetaDataAccess.access, access);
    SqlDatabaseMetaDataAccess.access = access;
  }

  public static SqlDatabaseMetaDataAccess get() {
    return access;
  }

  // Methods
  public abstract String getURL(Object self) throws Exception;

  public abstract String getDatabaseProductName(Object self) throws Exception;

}
