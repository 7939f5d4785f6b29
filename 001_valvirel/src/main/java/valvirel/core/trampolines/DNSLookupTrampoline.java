package valvirel.core.trampolines;

import java.net.InetAddress;
import java.net.UnknownHostException;

import valvirel.core.hook.InvokeHookFor;

/**
 * Name lookups of the application, each passed to the {@link DNSLookupTrampolineSPI} that the core installs.
 */
public abstract class DNSLookupTrampoline extends BootstrapTrampoline {
    private static DNSLookupTrampolineSPI spi;

    protected DNSLookupTrampoline() {
    }

    /** Installs the implementation; the first one stays. */
    public static void setSpi(DNSLookupTrampolineSPI implementation) {
        if (spi == null) {
            spi = implementation;
        }
    }

    @InvokeHookFor(method = "java/net/InetAddress.getByName(Ljava/lang/String;)Ljava/net/InetAddress;")
    public static InetAddress getByName(String host) throws UnknownHostException {
        return (InetAddress) spi.getByNameImpl(host);
    }

    @InvokeHookFor(method = "java/net/InetAddress.getAllByName(Ljava/lang/String;)[Ljava/net/InetAddress;")
    public static InetAddress[] getAllByName(String host) throws UnknownHostException {
        return toInetAddresses(spi.getAllByNameImpl(host));
    }

    @InvokeHookFor(method = "java/net/InetAddress.getCanonicalHostName()Ljava/lang/String;")
    public static String getCanonicalHostName(InetAddress receiver) throws UnknownHostException {
        return spi.getCanonicalHostNameImpl(receiver);
    }

    @InvokeHookFor(method = "java/net/InetAddress.getHostFromNameService(Ljava/net/InetAddress;Z)Ljava/lang/String;",
            appliesToSelf = true)
    public static String getHostFromNameService(InetAddress addr, boolean check) {
        return spi.getHostFromNameServiceImpl(addr, check);
    }

    @InvokeHookFor(method = "sun/net/spi/nameservice/NameService.lookupAllHostAddr(Ljava/lang/String;)[Ljava/net/InetAddress;")
    public static InetAddress[] lookupAllHostAddr(Object receiver, String host) throws UnknownHostException {
        return toInetAddresses(spi.lookupAllHostAddrImpl(receiver, host));
    }

    private static InetAddress[] toInetAddresses(Object[] addresses) {
        if (addresses == null || addresses instanceof InetAddress[]) {
            return (InetAddress[]) addresses;
        }
        final InetAddress[] result = new InetAddress[addresses.length];
        System.arraycopy(addresses, 0, result, 0, addresses.length);
        return result;
    }
}
