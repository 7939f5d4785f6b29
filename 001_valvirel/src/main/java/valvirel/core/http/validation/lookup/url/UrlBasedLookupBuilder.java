package valvirel.core.http.validation.lookup.url;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.http.validation.handler.PredicatesAndLogging;
import valvirel.core.http.validation.handler.ValidationAction;
import valvirel.core.http.validation.handler.ValidationHandler;
import valvirel.core.http.validation.handler.ValidationHandlerBuilder;

/**
 * The url based lookup builder is used to create per uri action handlers for validation rules. This builder is called
 *  multiple times for each validation action result that needs to be stored
 *
 *
 * There are two main stages to building the lookup structure.
 *   First we add all the different predicate declarations associated to different target URLs through the use of the
 *      'add' method.
 *   Once we have the full map of URL => actions, 'build' creates the handlers, using the handler for any URL as the
 *      common handler of every specific and wildcard URL.
 */
public final class UrlBasedLookupBuilder {
    private Map<String, ValidationHandlerBuilder> specificUriBuilders = new HashMap<>();
    private ValidationHandlerBuilder allUrisBuilder = new ValidationHandlerBuilder();
    private List<WildcardEntry> wildcardBuilders = new ArrayList<>();

    /**
     * Add a validation action for the given target, action and predicate combination
     * @param target Target for which the validation action applies
     * @param action Action to be performed on any requests
     * @param predicates Predicates to evaluate
     */
    public void add(UrlTarget target, ValidationAction action, PredicatesAndLogging predicates) {
        // ANY is compared by identity, so only UrlTarget.ANY reaches the any-URL builder.
        if (target.isAny()) {
            allUrisBuilder.addAction(action, predicates);

        } else if (target.isUrl()) {
            String url = target.getUrl();
            ValidationHandlerBuilder urlBuilder = summonSpecificUriBuilder(url);
            urlBuilder.addAction(action, predicates);

        } else {
            // Any target that is neither ANY nor a URL lands here, so UrlTarget.url(null) throws
            // IllegalStateException from getWildcard.
            getWildcardEntryFor(target.getWildcard()).builder.addAction(action, predicates);
        }
    }

    /**
     * Repeated adds for the same URL share one builder, so their actions merge into one handler.
     */
    private ValidationHandlerBuilder summonSpecificUriBuilder(String url) {
        ValidationHandlerBuilder handlerBuilder = specificUriBuilders.get(url);
        if (handlerBuilder != null) {
            return handlerBuilder;
        }

        handlerBuilder = new ValidationHandlerBuilder();
        specificUriBuilders.put(url, handlerBuilder);
        return handlerBuilder;
    }

    public UrlBasedLookup build() {
        // Built first and with no common handler, because it becomes the common handler of every
        // other entry. It is null when no any-URL rule was added.
        ValidationHandler allUris = allUrisBuilder.isEmpty() ? null : allUrisBuilder.createHandler();

        Map<String, ValidationHandler> specificUris = new HashMap<>();
        for (Map.Entry<String, ValidationHandlerBuilder> entry : specificUriBuilders.entrySet()) {
            // Each specific-URL handler consults the any-URL rules after its own, but never any
            // wildcard rules.
            ValidationHandler handler = entry.getValue().createHandler(allUris);
            specificUris.put(entry.getKey(), handler);
        }

        List<UrlBasedLookup.WildcardEntry> wildcardResultEntries = new ArrayList<>(wildcardBuilders.size());
        // The declaration order is kept so the lookup tests wildcards in the order they were first
        // added.
        for (WildcardEntry wildcardEntry : wildcardBuilders) {
            ValidationHandler handler = wildcardEntry.builder.createHandler(allUris);
            wildcardResultEntries.add(new UrlBasedLookup.WildcardEntry(wildcardEntry.wildcard, handler));
        }

        return new UrlBasedLookup(specificUris, allUris, wildcardResultEntries);
    }

    /**
     * @return True if this builder is empty and contains no predicates for any URL, false otherwise.
     */
    public boolean isEmpty() {
        return specificUriBuilders.isEmpty() &&
                wildcardBuilders.isEmpty() &&
                allUrisBuilder.isEmpty();
    }

    /**
     * Linear search using UrlWildcard.equals. Adding the same type and pattern twice reuses one
     * entry and keeps its first position.
     */
    private WildcardEntry getWildcardEntryFor(UrlWildcard wildcard) {
        for (WildcardEntry entry : wildcardBuilders) {
            if (entry.wildcard.equals(wildcard)) {
                return entry;
            }
        }

        WildcardEntry entry = new WildcardEntry(wildcard);
        wildcardBuilders.add(entry);

        return entry;
    }

    private static final class WildcardEntry {
        final UrlWildcard wildcard;
        final ValidationHandlerBuilder builder = new ValidationHandlerBuilder();

        public WildcardEntry(UrlWildcard wildcard) {
            this.wildcard = wildcard;
        }
    }


    /**
     * Definition of the target for adding validation action
     */
    public static final class UrlTarget {
        private final String url;
        private final UrlWildcard wildcard;

        /**
         * Both fields are null. isAny compares identity, so no other target counts as ANY.
         */
        public static final UrlTarget ANY = new UrlTarget(null, null);

        private UrlTarget(String url, UrlWildcard wildcard) {
            this.url = url;
            this.wildcard = wildcard;
        }

        public static UrlTarget url(String url) {
            return new UrlTarget(url, null);
        }

        public static UrlTarget wildcard(UrlWildcard wildcard) {
            return new UrlTarget(null, wildcard);
        }

        boolean isAny() {
            return ANY == this;
        }
        boolean isUrl() {
            return url != null;
        }
        boolean isWildcard() {
            return wildcard != null;
        }

        String getUrl() {
            if (!isUrl()) {
                throw new IllegalStateException("URL Target is not a simple URL");
            }
            return url;
        }

        UrlWildcard getWildcard() {
            if (!isWildcard()) {
                throw new IllegalStateException("URL Target is not a wildcard");
            }
            return wildcard;
        }
    }
}
