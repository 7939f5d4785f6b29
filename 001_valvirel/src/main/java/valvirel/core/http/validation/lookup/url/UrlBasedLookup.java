package valvirel.core.http.validation.lookup.url;

import java.util.List;
import java.util.Map;

import valvirel.core.http.validation.handler.ValidationHandler;

/**
 * The UrlBasedLookup is used to find the correct handler to apply to a URL. It implements 3 basic steps
 *  1 - Lookup for an exact match of the url provided
 *  2 - Lookup for a wildcard prefix, suffix or infix match of the provided URL
 *  3 - Return the action declared without a target (which matches any URL)
 */
public final class UrlBasedLookup {
    private final Map<String, ValidationHandler> specificUriHandlers;
    private final ValidationHandler allUrisHandlers;
    /**
     * Kept in the order wildcards were first declared. The first match wins, so an earlier broad
     * wildcard hides a later narrower one.
     */
    private final List<WildcardEntry> wildcardEntries;

    /**
     * Create a lookup with the different means for deducing which handler to apply for any given URL.
     * @param specificUriHandlers Map from specific URL => handler
     * @param allUrisHandlers Generic handler that appies to any URL
     * @param wildcardEntries Set of wildcard entries sorted by precedence. This is in rule definition order.
     */
    UrlBasedLookup(Map<String, ValidationHandler> specificUriHandlers,
                   ValidationHandler allUrisHandlers,
                   List<WildcardEntry> wildcardEntries) {
        this.specificUriHandlers = specificUriHandlers;
        this.allUrisHandlers = allUrisHandlers;
        this.wildcardEntries = wildcardEntries;
    }

    /**
     * Return a predicate handler that should be applied for any given URL.
     * @param url URL to perform the lookup for
     * @return A handler containing all rules that match and if necessary including URL.
     */
    public ValidationHandler forUri(String url) {
        // An exact URL match wins over any wildcard, even when a wildcard would also match.
        ValidationHandler handler = specificUriHandlers.get(url);
        if (handler != null) {
            return handler;
        }

        for (WildcardEntry entry : wildcardEntries) {
            if (entry.wildcard.matches(url)) {
                return entry.handler;
            }
        }

        // May be null when no rule targets every URL, so a URL with no exact or wildcard match
        // then gets no handler.
        return allUrisHandlers;
    }


    /**
     * Pairs a wildcard with the handler built for it, which has the any-URL handler as its common
     * handler.
     */
    static final class WildcardEntry {
        final UrlWildcard wildcard;
        final ValidationHandler handler;

        public WildcardEntry(UrlWildcard wildcard, ValidationHandler handler) {
            this.wildcard = wildcard;
            this.handler = handler;
        }

    }
}
