package valvirel.core.http.validation.lookup.field;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.http.validation.handler.PredicatesAndLogging;
import valvirel.core.http.validation.handler.ValidationAction;
import valvirel.core.http.validation.lookup.url.UrlBasedLookup;
import valvirel.core.http.validation.lookup.url.UrlBasedLookupBuilder;

/**
 * A builder used to convert multiple UrlBasedLookup structures for a given field name into a single lookup that then
 *  can use any field name.
 *
 */
public class NamedFieldLookupBuilder {
    /**
     * Keys are lowercased field names; each holds the URL-based rules for that field.
     */
    private final Map<String, UrlBasedLookupBuilder> buildersForName = new HashMap<>();

    /**
     * Add a validation action for a given URI, field name and predicates combination.
     * @param target URL Target of the event. Can be the wildcard operator, any or a simple URL
     * @param fieldName Simple Field name HTTP POST
     * @param action Validation action used
     * @param predicatesAndLogging Predicates and logging to evaluate.
     */
    public void add(UrlBasedLookupBuilder.UrlTarget target,
                    String fieldName,
                    ValidationAction action,
                    PredicatesAndLogging predicatesAndLogging) {
        // Lowercasing here matches the lookup in NamedFieldLookup.forField, which makes field
        // names case insensitive.
        summon(fieldName.toLowerCase()).add(target, action, predicatesAndLogging);
    }


    /**
     * Build a NamedFieldLookup for this builder context with all predicates declared
     * @return lookup structure for the given predicates indexed by field name
     */
    public NamedFieldLookup build() {
        // Each build creates new lookups from the current builders, so later adds do not change a
        // lookup already built.
        Map<String, UrlBasedLookup> lookups = new HashMap<>();
        for (Map.Entry<String, UrlBasedLookupBuilder> entry : buildersForName.entrySet()) {
            lookups.put(entry.getKey(), entry.getValue().build());
        }
        return new NamedFieldLookup(lookups);
    }

    /**
     * @return True if this builder is empty and contains no predicates in any field, false otherwise
     */
    public boolean isEmpty() {
        // A field entry exists only after its first add, so this stays true until then.
        return buildersForName.isEmpty();
    }

    /**
     * Returns the existing builder for the name or registers a new one, so repeated adds for a
     * field accumulate.
     */
    private UrlBasedLookupBuilder summon(String name) {
        UrlBasedLookupBuilder urlBasedLookupBuilder = buildersForName.get(name);
        if (urlBasedLookupBuilder != null) {
            return urlBasedLookupBuilder;
        }

        urlBasedLookupBuilder = new UrlBasedLookupBuilder();
        buildersForName.put(name, urlBasedLookupBuilder);
        return urlBasedLookupBuilder;
    }
}
