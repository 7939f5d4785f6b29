package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import java.util.EnumSet;
import java.util.HashMap;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.URIUtils;
import valvirel.core.utils.UriPathWithWildcardLookupTable;
import valvirel.core.utils.UriWildcardLocation;

/**
 * Holds the XSS rules. Exact URI paths go in the maps, paths containing a wildcard go in the
 * lookup tables, and a URI that is only a wildcard goes in allUrisRule. Exclude rules are stored
 * as ALLOW wrappers, so a matching exclude yields an allowing rule.
 */
public final class HttpXssStorage {

    /* rules are keyed by uri-paths without wildcards;
       rules whose URI contains a wildcard are kept in a separate lookup table
    * */
    private final HashMap<String, HttpXssRuleWrapper> rules = new HashMap<>();
    private final UriPathWithWildcardLookupTable<HttpXssRuleWrapper> rulesWithWildcard = new UriPathWithWildcardLookupTable<>();

    private final HashMap<String, HttpXssRuleWrapper> excludeRules = new HashMap<>();
    private final UriPathWithWildcardLookupTable<HttpXssRuleWrapper> excludeRulesWithWildcard = new UriPathWithWildcardLookupTable<>();

    private final EnumSet<TaintSource> configuredTaintSources = EnumSet.noneOf(TaintSource.class);
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;
    private final TaintSwitch taintSwitch;

    private HttpXssRuleWrapper allUrisRule;

    HttpXssStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService,
                   TaintSwitch taintSwitch) {
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
        this.taintSwitch = taintSwitch;
    }

    /*
      Returns rule for uri with specified uriPath
      Exclude rules are checked first as they have higher priority than protect rules
      * */
    public HttpXssRuleWrapper getRuleWrapper(String uriPath) {
        // An exclude match returns before any protect rule is looked at, including the all-URIs
        // fallback.
        HttpXssRuleWrapper rule = getMatchingExcludeRule(uriPath);
        if (rule != null) {
            return rule;
        }

        rule = getMatchingProtectRule(uriPath);
        if (rule != null) {
            return rule;
        }

        return null;
    }

    private HttpXssRuleWrapper getMatchingProtectRule(String uriPath) {
        HttpXssRuleWrapper rule = null;
        if (!rules.isEmpty()) {
            rule = rules.get(uriPath);
            if (rule != null) {
                return rule;
            }
        }

        if (!rulesWithWildcard.isEmpty()) {
            rule = rulesWithWildcard.match(uriPath);
            if (rule != null) {
                return rule;
            }
        }
        // This is the fallback when no exact or wildcard path matches. It is null when no
        // wildcard-only URI was added. It may also be an ALLOW wrapper, set by a wildcard-only
        // exclude.
        return allUrisRule;
    }

    private HttpXssRuleWrapper getMatchingExcludeRule(String uriPath) {
        HttpXssRuleWrapper rule;
        if (!excludeRules.isEmpty()) {
            rule = excludeRules.get(uriPath);
            if (rule != null) {
                return rule;
            }
        }

        if (!excludeRulesWithWildcard.isEmpty()) {
            rule = excludeRulesWithWildcard.match(uriPath);
            if (rule != null) {
                return rule;
            }
        }

        return null;
    }

    /**
     * Only exact protect paths are checked. Wildcard, all-URIs and exclude rules are not
     * consulted.
     */
    public boolean containsRuleForUriPath(String uriPath) {
        return rules.containsKey(uriPath);
    }

    boolean addRule(ArmrHttp httpRule) {
        // Protect URIs must be added before excludes, because the exclude pass rejects paths that
        // clash with protect entries already stored.
        if (!addUris(httpRule)) {
            return false;
        }

        if (!addExcludedUris(httpRule)) {
            return false;
        }

        // Taint sources are collected only when both passes succeed. They are enabled later, by
        // activate.
        configuredTaintSources.addAll(ArmrRuleReader.createTaintSources(httpRule.getDataInputs()));
        return true;
    }

    private boolean addUris(ArmrHttp httpRule) {
        String[] uris = HttpArmrRuleReader.getUris(httpRule);
        for (String uri : uris) {
            UriWildcardLocation wildcardLocation = URIUtils.findWildcardLocation(uri);
            // A wildcard-only URI covers every path, so only one rule may hold it.
            if (UriWildcardLocation.WILDCARD_ONLY.equals(wildcardLocation)) {
                if (allUrisRule != null) {
                    logDuplicateRule(httpRule, uri);
                    // if there are multiple rules with wildcards for one URI, then only first one will be used
                    return false;
                }
                allUrisRule = new HttpXssRuleWrapper(httpRule, ruleLimiter, ruleEventService);
                continue;
            }
            // The key has its wildcards stripped, so exact and wildcard paths are kept in separate
            // stores.
            String uriPath = URIUtils.extractUriPathWithoutWildcards(uri, wildcardLocation);

            if (UriWildcardLocation.NONE.equals(wildcardLocation)) {
                if (rules.containsKey(uriPath)) {
                    logDuplicateRule(httpRule, uriPath);
                    // if there are multiple rules with same uriPath, then only first one will be used
                    return false;
                }

                rules.put(uriPath, new HttpXssRuleWrapper(httpRule, ruleLimiter, ruleEventService));
            } else {
                HttpXssRuleWrapper rule = rulesWithWildcard.match(uriPath);
                if (rule != null) {
                    /* rules with wildcards that cover multiple URIs are grouped together, we do not allow duplicate uriPaths and duplicates where one wildcard uriPath is subset of other
                    if we find that wildcard uriPath from previous rules match our uriPath, then we may have duplicate or subset wildcard uri */
                    logDuplicateRule(httpRule, uriPath);
                    return false;
                }

                rulesWithWildcard.add(uriPath, wildcardLocation, new HttpXssRuleWrapper(httpRule, ruleLimiter, ruleEventService));
            }
        }

        return true;
    }

    private boolean addExcludedUris(ArmrHttp httpRule) {
        String[] uris = getXssConfigurationOptionExcludeAsStrings(httpRule);
        for (String uri : uris) {
            UriWildcardLocation wildcardLocation = URIUtils.findWildcardLocation(uri);
            if (UriWildcardLocation.WILDCARD_ONLY.equals(wildcardLocation)) {
                // A wildcard-only exclude may replace allUrisRule when that came from this same
                // rule, or when it already allows or detects. The replacement is an ALLOW wrapper,
                // so excluding everything overrides the rule's own protect-all.
                if (allUrisRule != null && !allUrisRule.getRule().equals(httpRule) && !allUrisRule.isAllowedOrDetect()) {
                    logDuplicateRule(httpRule, uri);
                    // if there are multiple rules with wildcards for one URI, then only first one will be used
                    return false;
                }
                allUrisRule = new HttpXssRuleWrapper(httpRule, ArmrActionType.ALLOW, ruleLimiter, ruleEventService);
                continue;
            }

            String uriPath = URIUtils.extractUriPathWithoutWildcards(uri, wildcardLocation);

            if (UriWildcardLocation.NONE.equals(wildcardLocation)) {
                if (excludeRules.containsKey(uriPath) || rules.containsKey(uriPath)) {
                    logDuplicateRule(httpRule, uriPath);
                    // it is forbidden to have duplicate uriPath in exclude rules or same uriPath in both protect and exclude rule,
                    // if there are multiple rules with same uriPath, then only first one will be used
                    return false;
                }

                excludeRules.put(uriPath, new HttpXssRuleWrapper(httpRule, ArmrActionType.ALLOW, ruleLimiter, ruleEventService));
            } else {
                // Wildcard excludes are checked against wildcard entries only; exact protect paths
                // are not compared here.
                HttpXssRuleWrapper rule = excludeRulesWithWildcard.match(uriPath);
                if (rule != null) {
                    logDuplicateRule(httpRule, uriPath);
                    return false;
                }

                rule = rulesWithWildcard.match(uriPath);
                if (rule != null) {
                    // exclude rules with wildcards must be unique by uriPath as well as protect rules
                    logDuplicateRule(httpRule, uriPath);
                    // it is forbidden to have duplicate uriPath groups in exclude rules or same uriPath-s in both protect and exclude rule,
                    // if there are multiple rules with same uriPath, then only first one will be used
                    return false;
                }

                excludeRulesWithWildcard.add(uriPath, wildcardLocation, new HttpXssRuleWrapper(httpRule, ArmrActionType.ALLOW, ruleLimiter, ruleEventService));
            }
        }
        return true;
    }

    private String[] getXssConfigurationOptionExcludeAsStrings(ArmrHttp httpRule) {
        ArmrList armrValues = getXssConfigurationOptionExclude(httpRule);
        return ArmrRuleReader.toStringArray(armrValues);
    }

    /**
     * The first entry named by EXCLUDE_KEY wins, and its value must be a list. With no such entry
     * the result is empty, so the rule has no excludes.
     */
    private ArmrList getXssConfigurationOptionExclude(ArmrHttp httpRule) {
        ArmrObjectIterator configurationIterator = httpRule.getXssConfiguration().getConfigMap().getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(configurationIterator.hasNext())) {
            ArmrNamedValue configurationItem = (ArmrNamedValue) configurationIterator.next();
            if (ArmrHttpConstants.EXCLUDE_KEY.equals(configurationItem.getName())) {
                return (ArmrList) configurationItem.getArmrObject();
            }
        }

        return ArmrList.EMPTY;
    }

    private void logDuplicateRule(ArmrHttp httpRule, String uri) {
        ruleEventService.processRuleLinkError(httpRule, Messages.RulesValidation.duplicateXssHtmlRule(uri, httpRule.getRuleName().toString()));
    }

    /**
     * Only protect rules are counted, plus allUrisRule. A storage holding only exact or wildcard
     * excludes reports 0 but is not isEmpty.
     */
    int size() {
        return rules.size() + rulesWithWildcard.getAllValues().size() + (allUrisRule == null ? 0 : 1);
    }

    void deactivate() {
        // Tainting must be disabled before the set is cleared. Clearing first would leave those
        // sources enabled.
        taintSwitch.setTaintingDisabled(configuredTaintSources);
        configuredTaintSources.clear();
        rules.clear();
        rulesWithWildcard.clear();
        excludeRules.clear();
        excludeRulesWithWildcard.clear();
        allUrisRule = null;
    }

    boolean activate() {
        // With nothing stored, tainting is left off and false is returned.
        if (isEmpty()) {
            return false;
        }
        taintSwitch.setTaintingEnabled(configuredTaintSources);
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HttpXssStorage)) {
            return false;
        }
        HttpXssStorage that = (HttpXssStorage) o;
        // Exclude rules and taint sources take no part in equality or hashCode.
        return ObjectsUtils.equals(this.rules, that.rules)
                && this.rulesWithWildcard.equals(that.rulesWithWildcard)
                && ObjectsUtils.equals(this.allUrisRule, that.allUrisRule);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(rules) + rulesWithWildcard.hashCode() + ObjectsUtils.hash(allUrisRule);
    }

    public boolean isEmpty() {
        return rules.isEmpty() &&
                rulesWithWildcard.isEmpty() &&
                excludeRules.isEmpty() &&
                excludeRulesWithWildcard.isEmpty() &&
                allUrisRule == null;
    }
}
