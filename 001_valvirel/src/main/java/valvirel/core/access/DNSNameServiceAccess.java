/*
 * Calls lookupAllHostAddr on the JDK's internal DNS name service provider through a handle
 * resolved with the platform or extension loader. The result is cast to an Object array of
 * addresses.
 */
package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;

public class DNSNameServiceAccess extends Access {

  private static DNSNameServiceAccess access;

  public static void install(DNSNameServiceAccess access) {
    checkInstall(DNSNameServiceAccess.access, access);
    DNSNameServiceAccess.access = access;
  }

  public static DNSNameServiceAccess get() {
    return access;
  }

  // Methods
  final MegamorphicMethod lookupAllHostAddr =
      new MegamorphicMethod(
          getPlatformLoader(),
          "sun/net/spi/nameservice/dns/DNSNameService.lookupAllHostAddr" +
              "(Ljava/lang/String;)[Ljava/net/InetAddress;");

  public Object[] lookupAllHostAddr(Object self, String host) {
    return (Object[]) lookupAllHostAddr.invoke(self, host);
  }

}
