/*
 * Forwards InetAddress lookups and queries for Object-typed callers. It also reaches the
 * JDK-private static getHostFromNameService through a handle resolved with the platform loader.
 * Lookup failures surface as UnknownHostException.
 */
package valvirel.core.access;

import java.net.InetAddress;
import java.net.UnknownHostException;

import valvirel.core.utils.MegamorphicMethod;

public class InetAddressAccess extends Access {

  private static InetAddressAccess access;

  public static void install(InetAddressAccess access) {
    checkInstall(InetAddressAccess.access, access);
    InetAddressAccess.access = access;
  }

  public static InetAddressAccess get() {
    return access;
  }

  // Methods
  public Object getByName(String host) throws UnknownHostException {
    return InetAddress.getByName(host);
  }

  public Object[] getAllByName(String host) throws UnknownHostException {
    return InetAddress.getAllByName(host);
  }

  public String getHostAddress(Object self) { return ((InetAddress) self).getHostAddress(); }

  public String getCanonicalHostName(Object self) throws UnknownHostException {
    return ((InetAddress) self).getCanonicalHostName();
  }

  /**
   * The descriptor takes an InetAddress and a boolean and returns a String, matching the arguments
   * passed by the method below.
   */
  final MegamorphicMethod getHostFromNameService =
      new MegamorphicMethod(
          getPlatformLoader(),
          "java/net/InetAddress.getHostFromNameService(Ljava/net/InetAddress;Z)Ljava/lang/String;");

  public String getHostFromNameService(Object addr, boolean check) {
    // The receiver is null because the target is static; invokeString returns the result already
    // typed as String.
    return getHostFromNameService.invokeString(null, addr, check);
  }

}
