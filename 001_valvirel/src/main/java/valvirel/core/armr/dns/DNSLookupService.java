package valvirel.core.armr.dns;

/**
 * Decides whether a host name (or the address of a reverse lookup) may be resolved.
 */
public interface DNSLookupService {

    boolean isLookupAllowed(String hostname);
}
