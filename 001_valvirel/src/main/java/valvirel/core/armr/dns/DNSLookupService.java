package valvirel.core.armr.dns;

/**
 * Checks host name lookups against the DNS rules in force.
 */
public interface DNSLookupService {

    /**
     * @return false if a rule protects the lookup of the host
     */
    boolean isLookupAllowed(String hostname);
}
