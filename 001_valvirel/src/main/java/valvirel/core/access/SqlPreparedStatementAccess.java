package valvirel.core.access;

/**
 * Abstract accessor for running a prepared statement. Subclasses implement it, and
 * executeLargeUpdate returns the update count as a long, so counts above Integer.MAX_VALUE fit.
 */
public abstract class SqlPreparedStatementAccess extends Access {

  private static SqlPreparedStatementAccess access;

  public static void install(SqlPreparedStatementAccess access) {
    checkInstall(SqlPreparedStatementAccess.access, access);
    SqlPreparedStatementAccess.access = access;
  }

  public static SqlPreparedStatementAccess get() {
    return access;
  }

  // Methods
  public abstract boolean execute(Object self) throws Exception;

  public abstract Object executeQuery(Object self) throws Exception;

  public abstract int executeUpdate(Object self) throws Exception;

  public abstract long executeLargeUpdate(Object self) throws Exception;

}
