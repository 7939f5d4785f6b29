package valvirel.core.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IPv4 addresses, host names and domain names.
 */
public final class NetworkUtils {
    private static final int MAX_DOMAIN_NAME_LENGTH = 253;
    private static final int MAX_LABEL_LENGTH = 63;

    private NetworkUtils() {
    }

    /**
     * @return the address in dotted decimal notation, or null if the address is invalid
     */
    public static byte[] parseIP4Address(final String text) {
        final String[] parts = text.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        final byte[] address = new byte[4];
        for (int i = 0; i < 4; i++) {
            final String part = parts[i];
            if (part.isEmpty() || part.length() > 3) {
                return null;
            }
            int value = 0;
            for (int j = 0; j < part.length(); j++) {
                final char c = part.charAt(j);
                if (c < '0' || c > '9') {
                    return null;
                }
                value = value * 10 + (c - '0');
            }
            if (value > 255) {
                return null;
            }
            address[i] = (byte) value;
        }
        return address;
    }

    public static boolean isValidIPv4Address(final String text) {
        return parseIP4Address(text) != null;
    }

    /**
     * @return whether the text is a host name of dot separated labels of letters, digits and inner hyphens
     */
    public static boolean isValidDomainName(final String name) {
        final String text = name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
        if (text.isEmpty() || text.length() > MAX_DOMAIN_NAME_LENGTH) {
            return false;
        }
        for (final String label : text.split("\\.", -1)) {
            if (label.isEmpty() || label.length() > MAX_LABEL_LENGTH
                    || label.charAt(0) == '-' || label.charAt(label.length() - 1) == '-') {
                return false;
            }
            for (int i = 0; i < label.length(); i++) {
                final char c = label.charAt(i);
                if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-')) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @return whether both host names share their last two labels (e.g. {@code www.example.com} and
     * {@code api.example.com}), ignoring case
     */
    public static boolean isSameRootDomain(final String first, final String second) {
        return rootDomain(first).equalsIgnoreCase(rootDomain(second));
    }

    private static String rootDomain(final String host) {
        final String name = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
        if (isValidIPv4Address(name)) {
            return name;
        }
        final int last = name.lastIndexOf('.');
        if (last < 0) {
            return name;
        }
        return name.substring(name.lastIndexOf('.', last - 1) + 1);
    }

    public static String ip4AddressToString(final byte[] address) {
        return (address[0] & 0xff) + "." + (address[1] & 0xff) + "." + (address[2] & 0xff) + "." + (address[3] & 0xff);
    }

    public static int ip4ByteArrayToInt(final byte[] address) {
        return ((address[0] & 0xff) << 24) | ((address[1] & 0xff) << 16) | ((address[2] & 0xff) << 8) | (address[3] & 0xff);
    }

    public static String hostPortToString(final String host, final int port) {
        return host + ":" + port;
    }

    /**
     * @return the mask with the given number of high bits set, e.g. 0xffffff00 for 24
     */
    public static int fillHighBits(final int count) {
        return count == 0 ? 0 : -1 << (32 - count);
    }

    /**
     * @return the host name the address resolves to by reverse lookup, or null if it has none
     */
    public static String resolveIpToHostname(final byte[] address) {
        try {
            final InetAddress inetAddress = InetAddress.getByAddress(address);
            final String hostName = inetAddress.getCanonicalHostName();
            return hostName.equals(inetAddress.getHostAddress()) ? null : hostName;
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
