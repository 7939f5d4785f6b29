/*
 * Reads the host name stored inside a java.net.InetAddress by reflective field access, without
 * triggering a name lookup. It first checks whether InetAddress keeps its data in a separate
 * holder object. If so, it reads the holder and then the holder's hostName field; otherwise it
 * reads a hostName field on InetAddress itself. Accessors are created lazily in static fields and
 * reused. Any failure is reported to the network self-test and yields null.
 */
package valvirel.core.network;

import java.net.InetAddress;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ObjectAccess;

class InetAddressAccessor {
    private static ObjectAccess inetAddressHolder;
    private static FieldAccess inetAddressHolderField;
    private static FieldAccess hostNameFieldAccess;

    /**
     * Makes sure both holder accessors exist, then asks the holder field accessor whether this
     * runtime supports it.
     */
    private static boolean isInetAddressHolderSupported() {
        initInetAddressHolderSupport();
        return inetAddressHolderField.isSupported();
    }

    private static void initInetAddressHolderSupport() {
        // Each accessor is created only while its field is null, so repeated calls reuse the first
        // instance.
        if (inetAddressHolder == null) {
            inetAddressHolder = new ObjectAccess(BuiltInSelfTest.NET, "java.net.InetAddress$InetAddressHolder");
        }

        if (inetAddressHolderField == null) {
            inetAddressHolderField = new FieldAccess(BuiltInSelfTest.NET, "java/net/InetAddress.holder");
        }
    }

    static String getHostName(InetAddress addr) {
        try {
            if (isInetAddressHolderSupported()) {

                // The host name accessor is created once, by whichever branch runs first, and
                // later calls reuse that instance.
                if (hostNameFieldAccess == null) {
                    hostNameFieldAccess = new FieldAccess(BuiltInSelfTest.NET,
                            "java/net/InetAddress$InetAddressHolder.hostName");
                }

                // Two-step read: fetch the holder object from the address, then read the host name
                // string from that holder.
                Object holderObj = inetAddressHolderField.getObject(addr);
                return hostNameFieldAccess.getString(holderObj);
            } else {
                if (hostNameFieldAccess == null) {
                    hostNameFieldAccess = new FieldAccess(BuiltInSelfTest.NET, "java/net/InetAddress.hostName");
                }
                return hostNameFieldAccess.getString(addr);
            }
        } catch (Exception e) {
            // A failure reports to the network self-test, and null is returned just as if no host
            // name were present.
            BuiltInSelfTest.NET.failIfEnabled(e);
            return null;
        }
    }
}
