/*
 * Holds at most one HTTP CSRF source-origin rule and answers per-request questions from it.
 * addRule validates the rule's hosts and URI patterns before changing any state. It then splits
 * the rule URIs into exact paths, a wildcard lookup table or a validate-all flag, and builds the
 * exclusion lists, which take precedence in shouldValidateUri. isAllowed, isAllowedHost and
 * logEvent read the stored rule and hosts, and isAllowed needs a rule to be present. clearRules
 * restores the empty state so that another rule can be added.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.utils.DomainNameUtils;
import valvirel.core.utils.NetworkUtils;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public final class CsrfRuleStorage {
    private static final String PORT_DELIMITER = ":";

    private final HashSet<String> uris = new HashSet<>();
    private final UriPathWithWildcardLookupTable<ArmrHttp> urisWithWildcard = new UriPathWithWildcardLookupTable<>();

    private final HashSet<String> excludedUris = new HashSet<>();
    private final UriPathWithWildcardLookupTable<Object> excludedUrisWithWildcard = new UriPathWithWildcardLookupTable<>();

    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;

    /**
     * Empty until addRule succeeds, then replaced by the rule's lower-cased hosts.
     */
    private Set<String> alwaysAllowedHosts = Collections.emptySet();
    /**
     * Set by a wildcard-only or empty rule path, and cleared again when an exclusion covers every
     * URI.
     */
    private boolean validateAllUris;
    private ArmrHttp csrfHttpRule;

    CsrfRuleStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
    }

    /**
     * Hosts are lower-cased in place before validation. On any validation failure a link error has
     * already been reported and nothing is stored.
     */
    boolean addRule(ArmrHttp httpRule) {
        String[] hosts = HttpArmrRuleReader.getCSRFHosts(httpRule);
        StringUtils.toLowerCase(hosts);

        if (!verify(httpRule, hosts)) {
            return false;
        }

        csrfHttpRule = httpRule;

        addUris(httpRule);

        // Must run after addUris, because a wildcard-only or empty exclusion clears the included
        // URIs that addUris just stored.
        addExcludedUris(httpRule);

        alwaysAllowedHosts = new HashSet<>(Arrays.asList(hosts));
        return true;
    }

    private boolean verify(ArmrHttp httpRule, String[] hosts) {
        // A second rule is rejected until clearRules resets the storage.
        if (csrfHttpRule != null) {
            ruleEventService.processRuleLinkError(httpRule, "Rule duplicate, attempt to add an HTTP CSRF source origin validation rule");
            return false;
        }

        for (String host : hosts) {
            if (!validateIPv4OrDomainWithOptionalPort(host)) {
                ruleEventService.processRuleLinkError(httpRule, Messages.RulesValidation.httpCsrfInvalidHost(host));
                return false;
            }
        }

        // Both the rule URIs and the exclude list are checked here, before any state changes. An
        // invalid path in either one leaves the storage untouched.
        if (!validateUriPathWildcards(httpRule, HttpArmrRuleReader.getUris(httpRule)) ||
                !validateUriPathWildcards(httpRule, getCsrfConfigurationOptionExcludeAsStrings(httpRule))) {
            return false;
        }

        return true;
    }

    private boolean validateUriPathWildcards(ArmrHttp httpRule, String[] uris) {
        for (String uri : uris) {
            if (!URIUtils.validateUriPathWildcards(uri)) {
                ruleEventService.processRuleLinkError(httpRule, Messages.RulesValidation.httpCsrfInvalidPath(uri));
                return false;
            }
        }
        return true;
    }

    private void addUris(ArmrHttp httpRule) {
        for (String uri : HttpArmrRuleReader.getUris(httpRule)) {
            UriWildcardLocation wildcardLocation = URIUtils.findWildcardLocation(uri);
            if (UriWildcardLocation.WILDCARD_ONLY.equals(wildcardLocation)) {
                validateAllUris = true;
                continue;
            }

            // Normalized in the same way as request URIs in shouldValidateUri, so exact and
            // wildcard lookups compare like with like.
            String uriNoWildcards = lowercaseAndStripSlash(URIUtils.extractUriPathWithoutWildcards(uri, wildcardLocation));

            // A path that normalizes to nothing, such as "/", stands for every URI.
            if ("".equals(uriNoWildcards)) {
                validateAllUris = true;
            } else if (UriWildcardLocation.NONE.equals(wildcardLocation)) {
                uris.add(uriNoWildcards);
            } else {
                urisWithWildcard.add(uriNoWildcards, wildcardLocation, httpRule);
            }
        }
    }

    private String[] getCsrfConfigurationOptionExcludeAsStrings(ArmrHttp httpRule) {
        return ArmrRuleReader.toStringArray(getCsrfConfigurationOptionExclude(httpRule));
    }

    private ArmrList getCsrfConfigurationOptionExclude(ArmrHttp httpRule) {
        // Scans the configuration map, and the first entry named EXCLUDE_KEY wins; its value is
        // cast to a list. With no such entry the empty list is used, so there are no exclusions.
        for (final ArmrObjectIterator configOptionIterator = httpRule.getCsrfConfiguration().getConfigMap().getObjectIterator();
             ArmrPrimitives.toJavaBoolean(configOptionIterator.hasNext());) {
            ArmrNamedValue configOption = (ArmrNamedValue) configOptionIterator.next();
            if (ArmrHttpConstants.EXCLUDE_KEY.equals(configOption.getName())) {
                return (ArmrList) configOption.getArmrObject();
            }
        }
        return ArmrList.EMPTY;
    }

    private void addExcludedUris(ArmrHttp httpRule) {
        for (String excludeUri : getCsrfConfigurationOptionExcludeAsStrings(httpRule)) {
            UriWildcardLocation wildcardLocation = URIUtils.findWildcardLocation(excludeUri);
            if (UriWildcardLocation.WILDCARD_ONLY.equals(wildcardLocation)) {
                // An exclusion covering everything drops all included paths and the validate-all
                // flag, so shouldValidateUri returns false for every URI.
                allUrisAreExluded();
                continue;
            }

            String uriNoWildcards = lowercaseAndStripSlash(URIUtils.extractUriPathWithoutWildcards(excludeUri, wildcardLocation));

            if ("".equals(uriNoWildcards)) {
                allUrisAreExluded();
            } else if (UriWildcardLocation.NONE.equals(wildcardLocation)) {
                excludedUris.add(uriNoWildcards);
            } else {
                // Only a non-null match matters for exclusions, so a marker value is stored in
                // place of a rule.
                excludedUrisWithWildcard.add(uriNoWildcards, wildcardLocation, UriPathWithWildcardLookupTable.IS_EXCLUDED);
            }
        }
    }

    private void allUrisAreExluded() {
        validateAllUris = false;
        uris.clear();
        urisWithWildcard.clear();
    }

    /**
     * For "example.com:8080" the split gives two parts, "8080" is numeric, and "example.com" is
     * then checked. ":80", "host:" and "a:b:c" all fail before any address check.
     */
    static boolean validateIPv4OrDomainWithOptionalPort(String hostname) {
        if (hostname.contains(PORT_DELIMITER)) {
            String[] hostAndPort;
            if (hostname.startsWith(PORT_DELIMITER) || hostname.endsWith(PORT_DELIMITER) ||
                    (hostAndPort = hostname.split(PORT_DELIMITER)).length > 2 ||
                    (hostAndPort.length == 2 && !StringUtils.isUnsignedInteger(hostAndPort[1]))) {
                return false;
            }
            // Reaching this line means the split in the condition ran, because the start and end
            // checks were false and short-circuiting stopped only on a true test.
            hostname = hostAndPort[0];
        }
        return NetworkUtils.isValidIPv4Address(hostname) || NetworkUtils.isValidDomainName(hostname);
    }

    /**
     * Exclusions are checked first, so a URI that matches both an exclusion and an included path
     * or wildcard is not validated.
     */
    boolean shouldValidateUri(String uri) {
        uri = lowercaseAndStripSlash(uri);

        if (excludedUris.contains(uri) || excludedUrisWithWildcard.match(uri) != null) {
            return false;
        }

        return validateAllUris ||
                uris.contains(uri) ||
                urisWithWildcard.match(uri) != null;
    }

    private static String lowercaseAndStripSlash(String str) {
        return StringUtils.trimCharacter(str.toLowerCase().trim(), '/');
    }

    Set<String> getHosts() {
        return alwaysAllowedHosts;
    }

    public boolean hasAlwaysAllowedHosts() {
        return !alwaysAllowedHosts.isEmpty();
    }

    /**
     * Needs a stored rule, otherwise csrfHttpRule is null. Any action type other than PROTECT
     * counts as allowed.
     */
    public boolean isAllowed() {
        return csrfHttpRule.getAction().getActionType() != ArmrActionType.PROTECT;
    }

    /**
     * The exact set lookup matches only lower-case input, because the stored hosts were
     * lower-cased. Otherwise each host is tried with a domain-membership check.
     */
    public boolean isAllowedHost(String hostname) {
        if (alwaysAllowedHosts.contains(hostname)) {
            return true;
        }

        for (String allowedHost : alwaysAllowedHosts) {
            if (DomainNameUtils.isUrlInDomain(hostname, allowedHost)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Does nothing unless the rule asks for logging. Null header arrays are left out of the event,
     * and the others are joined with commas, skipping empty values.
     */
    public void logEvent(String reason, String[] originHeaders, String[] targetHeaders) {
        if (ArmrRuleReader.shouldLog(csrfHttpRule)) {
            ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(
                    csrfHttpRule, "CSRF Same Origin");
            event.addSystemExtension("reason", reason);
            if (originHeaders != null) {
                event.addSystemExtension("httpHeadersOrigin", StringUtils.joinNoEmptyValues(originHeaders, ","));
            }
            if (targetHeaders != null) {
                event.addSystemExtension("httpHeadersTarget", StringUtils.joinNoEmptyValues(targetHeaders, ","));
            }
            ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(csrfHttpRule));
        }
    }

    public boolean isEmpty() {
        return csrfHttpRule == null;
    }

    /**
     * Returns every field to its constructor state, which lets verify accept a new rule again.
     */
    void clearRules() {
        uris.clear();
        urisWithWildcard.clear();
        excludedUris.clear();
        excludedUrisWithWildcard.clear();
        alwaysAllowedHosts = Collections.emptySet();
        validateAllUris = false;
        csrfHttpRule = null;
    }
}
