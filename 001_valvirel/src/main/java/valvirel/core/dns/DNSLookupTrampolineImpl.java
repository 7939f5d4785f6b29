/*
 * Routes name resolution through DNSLookupService. A forward lookup of a host that is not allowed
 * fails with UnknownHostException, as if the name did not exist, while an allowed one is passed to
 * the InetAddressAccess or DNSNameServiceAccess helpers. Reverse lookups are checked against the
 * numeric address text of the receiver rather than a name.
 */
package valvirel.core.dns;

import java.net.UnknownHostException;

import valvirel.core.access.DNSNameServiceAccess;
import valvirel.core.access.InetAddressAccess;
import valvirel.core.armr.dns.DNSLookupService;
import valvirel.core.trampolines.DNSLookupTrampolineSPI;

public final class DNSLookupTrampolineImpl extends DNSLookupTrampolineSPI {

    private final DNSLookupService dnsLookupService;

    public DNSLookupTrampolineImpl(DNSLookupService dnsLookupService) {
        this.dnsLookupService = dnsLookupService;
    }

    private void verifyDNSLookupIsAllowed(String host) throws UnknownHostException {
        // The message has the form of an ordinary resolver failure; for example, host example.test
        // gives "example.test: Name or service not known".
        if (!dnsLookupService.isLookupAllowed(host))
            throw new UnknownHostException(host + ": Name or service not known");
    }

    protected Object getByNameImpl(String host) throws UnknownHostException {
        verifyDNSLookupIsAllowed(host);
        return InetAddressAccess.get().getByName(host);
    }

    protected Object[] getAllByNameImpl(String host) throws UnknownHostException {
        verifyDNSLookupIsAllowed(host);
        return InetAddressAccess.get().getAllByName(host);
    }

    protected String getCanonicalHostNameImpl(Object receiver) throws UnknownHostException {
        verifyDNSLookupIsAllowed(InetAddressAccess.get().getHostAddress(receiver));
        return InetAddressAccess.get().getCanonicalHostName(receiver);
    }

    protected String getHostFromNameServiceImpl(Object addr, boolean check) {
        final String hostAddress = InetAddressAccess.get().getHostAddress(addr);
        // A refused reverse lookup does not throw. It returns the address text itself, so the
        // caller gets the numeric form instead of a name.
        if (!dnsLookupService.isLookupAllowed(hostAddress))
            return hostAddress;

        return InetAddressAccess.get().getHostFromNameService(addr, check);
    }

    protected Object[] lookupAllHostAddrImpl(Object receiver, String host) throws UnknownHostException {
        if (!dnsLookupService.isLookupAllowed(host))
            throw new UnknownHostException(host + ": Name or service not known");

        return DNSNameServiceAccess.get().lookupAllHostAddr(receiver, host);
    }
}
