package valvirel.core.access;

/**
 * Abstract accessor that reads part of a Clob; pos is 1-based, so pos 1 and length 5 read the
 * first five characters.
 */
public abstract class SqlClobAccess extends Access {

  private static SqlClobAccess access;

  public static void install(SqlClobAccess access) {
    checkInstall(SqlClobAccess.access, access);
    SqlClobAccess.access = access;
  }

  public static SqlClobAccess get() {
    return access;
  }

  // Methods
  public abstract String getSubString(Object self, long pos, int length) throws Exception;

}
