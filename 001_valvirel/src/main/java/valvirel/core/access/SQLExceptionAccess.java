package valvirel.core.access;

/**
 * Abstract accessor for SQL exceptions that subclasses implement; they test whether an exception
 * is one, create one from a reason and read its vendor error code.
 */
public abstract class SQLExceptionAccess extends Access {

  private static SQLExceptionAccess access;

  public static void install(SQLExceptionAccess access) {
    checkInstall(SQLExceptionAccess.access, access);
    SQLExceptionAccess.access = access;
  }

  public static SQLExceptionAccess get() {
    return access;
  }

  // Methods
  public abstract boolean isInstanceOf(Exception e);

  public abstract Exception newSQLException(String reason);

  public abstract int getErrorCode(Exception e);
}
