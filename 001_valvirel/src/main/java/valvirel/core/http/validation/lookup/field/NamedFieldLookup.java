package valvirel.core.http.validation.lookup.field;

import java.util.Map;

import valvirel.core.http.validation.handler.ValidationHandler;
import valvirel.core.http.validation.lookup.url.UrlBasedLookup;

/**
 * The NamedFieldLookup returns the correct UrlBased Lookup instance for a given field name (case insensitive)
 *  if any common handlers are set for any field by the name, these will be included when calculating the correct
 *  validation handler .
 *
 */
public final class NamedFieldLookup {
    private final Map<String, UrlBasedLookup> handlersForName;

    NamedFieldLookup(Map<String, UrlBasedLookup> handlersForName) {
        this.handlersForName = handlersForName;
    }

    /**
     * Get the validation handler to apply for the given URL and field name
     * @param url URL of the invocation
     * @param fieldName field name (case insensitive)
     * @return The handler to apply to that url and access pair.
     */
    public ValidationHandler forField(String url, String fieldName) {
        // Keys are stored with the same toLowerCase call, so "Email" and "EMAIL" find one entry. A
        // null field name throws NullPointerException.
        UrlBasedLookup lookup = handlersForName.get(fieldName.toLowerCase());
        if (lookup == null) {
            // Null means no rule names this field. forUri may also return null.
            return null;
        }

        return lookup.forUri(url);
    }
}
