/*
 * Holds open-redirect rules keyed by host in an FQDN lookup table, with the entry under an empty
 * key acting as the rule for every host. addRule stores a rule under that key when its host list
 * is empty, otherwise under each listed host, rejecting duplicates through the event service, and
 * gathers the taint sources of each accepted rule. activate enables tainting for the gathered
 * sources only if some rule is stored; deactivate disables those same sources before clearing
 * everything. getRuleWrapper prefers a host entry and falls back to the any-host entry.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import java.util.EnumSet;
import java.util.HashSet;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.cache.FqdnLookupTable;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.ObjectsUtils;

public class OpenRedirectStorage {

    /**
     * Key of the single rule that has no host list; getRuleWrapper falls back to it when the
     * domain has no entry of its own.
     */
    private static final String ANY_HOST = "";

    private final FqdnLookupTable<OpenRedirectRuleWrapper> domainRules = new FqdnLookupTable<>();
    private final EnumSet<TaintSource> configuredTaintSources = EnumSet.noneOf(TaintSource.class);
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;
    private final TaintSwitch taintSwitch;

    OpenRedirectStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService,
                        TaintSwitch taintSwitch) {
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
        this.taintSwitch = taintSwitch;
    }

    /**
     * Returns null when neither the domain nor the any-host key has an entry.
     */
    public OpenRedirectRuleWrapper getRuleWrapper(String domain) {
        OpenRedirectRuleWrapper ruleWrapper = domainRules.get(domain);
        if (ruleWrapper != null) {
            return ruleWrapper;
        } else /* allDomainRule */ {
            return domainRules.get(ANY_HOST);
        }
    }

    public boolean isEmpty() {
        return domainRules.isEmpty();
    }

    boolean addRule(ArmrHttp httpRule) {
        ArmrList hosts = httpRule.getOpenRedirectConfiguration().getHosts();
        // An empty host list means the rule covers every host, and only one such rule is accepted;
        // a second one is reported and rejected.
        if (ArmrPrimitives.toJavaBoolean(hosts.isEmpty())) {
            /* add same rule wrapper with all domains */
            if (domainRules.get(ANY_HOST) != null) {
                ruleEventService.processRuleLinkError(httpRule, "Rule duplicate, only one Redirect rule is allowed");
                return false;
            }
            domainRules.put(ANY_HOST, new OpenRedirectRuleWrapper(httpRule, ruleLimiter, ruleEventService));
        } else {
            ArmrObjectIterator hostIterator = hosts.getObjectIterator();
            // Every host is checked before any is stored, so a rule rejected for one duplicate
            // host leaves the table unchanged. A host repeated within one rule collapses in the
            // set instead of being reported.
            HashSet<String> domainSet = new HashSet<>();
            while (ArmrPrimitives.toJavaBoolean(hostIterator.hasNext())) {
                String domain = hostIterator.next().toString();
                if (domainRules.get(domain) != null) {
                    ruleEventService.processRuleLinkError(httpRule, Messages.RulesValidation.duplicateOpenRedirectRule(domain));
                    return false;
                }

                domainSet.add(domain);
            }
            for (String domain : domainSet) {
                domainRules.put(domain, new OpenRedirectRuleWrapper(httpRule, ruleLimiter, ruleEventService));
            }
        }

        // Reached only for accepted rules, so a rejected duplicate never adds taint sources.
        configuredTaintSources.addAll(ArmrRuleReader.createTaintSources(httpRule.getDataInputs()));

        return true;
    }


    void deactivate() {
        // Sources are disabled before the set is cleared, so exactly the sources that activate
        // enabled are turned off again.
        taintSwitch.setTaintingDisabled(configuredTaintSources);
        configuredTaintSources.clear();
        domainRules.clear();
    }

    boolean activate() {
        // With no rules, tainting stays off and false tells the caller nothing was activated.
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
        if (!(o instanceof OpenRedirectStorage)) {
            return false;
        }
        OpenRedirectStorage that = (OpenRedirectStorage) o;
        // Only the host table is compared; taint sources and the limiter, event service and switch
        // are left out.
        return ObjectsUtils.equals(this.domainRules, that.domainRules);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(domainRules);
    }
}
