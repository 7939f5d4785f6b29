package oceanic.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import oceanic.logger.Logger;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** The fully qualified domain name of this host, or {@code null} when it cannot be resolved. */
    public static String getFqdn(Logger logger) {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            logger.debug("unable to resolve the host name: " + e.getMessage());
            return null;
        }
    }
}
