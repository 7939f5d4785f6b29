/*
 * Holds one rule set's DNS lookup rules and decides whether a hostname may be resolved. addRule
 * validates each rule and groups it under its lowercase lookup target, or under one wildcard group
 * for all-targets rules. activate compiles each group into a handler through a shared maker,
 * commits the usage report and drops the maker, so every addRule call must come before it.
 * checkAccess tries the exact host, then the always-allowed hosts, then each parent domain, then
 * the wildcard group.
 */
package valvirel.core.armr.dns;

import renlera.api.core.ArmrActionType;
import renlera.api.dns.ArmrDns;
import renlera.java.ArmrPrimitives;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.apip.armr.handler.ApipHandlerSpecification;
import valvirel.core.apip.armr.handler.ApipOperationHandlerMaker;
import valvirel.core.apip.armr.handler.ApipRuleUsageAndTaintReport;
import valvirel.core.armr.ArmrRulePriority;
import valvirel.core.armr.ArmrStorage;
import valvirel.core.armr.DataInputsArmrRuleReader;
import valvirel.core.armr.handler.EventPayloadHandler;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.armr.storage.holder.SimpleStorage;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.privileges.PrivilegedContext;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.NetworkUtils;
import valvirel.core.utils.StringUtils;

import sun.net.dns.ResolverConfiguration;

class ArmrDnsRuleStorage implements ArmrStorage<ArmrDns>, SimpleStorage {

    private final ArmrRuleEventService ruleEventService;
    private final Set<String> alwaysAllowedHosts;

    /**
     * Accepts 1 to 252 characters, not a lone "*", that are the fully written IPv6 loopback, a
     * domain name or an IPv4 address.
     */
    static boolean isParameterValid(String parameter) {
        return parameter.length() != 0 && parameter.length() < MAX_ALLOWED_LENGTH
                && !parameter.equals("*") &&
                (parameter.equals("0:0:0:0:0:0:0:1") || NetworkUtils.isValidDomainName(parameter)
                        || NetworkUtils.isValidIPv4Address(parameter));
    }

    private static final int MAX_ALLOWED_LENGTH = 253;
    /**
     * Builds the default event message from the looked-up name and attaches that name as the
     * "hostname" system extension.
     */
    private static final EventPayloadHandler<ArmrDns, String> DNS_CEF_HANDLER = new EventPayloadHandler<ArmrDns, String>() {
        @Override
        public String getDefaultMessage(ArmrDns context, String parameter) {
            return Messages.Dns.lookupOf(parameter);
        }

        @Override
        public void addPayloadExtensions(ArmrRuleEvent event,  String parameter) {
            event.addSystemExtension("hostname", parameter);
        }
    };

    private final PrivilegedContext privilegedContext;
    /**
     * Keys are trimmed, lowercased lookup targets. apipWildcard stays null until an all-targets
     * rule is added.
     */
    private final Map<String, ApipDnsRuleWrapper> apipRules = new HashMap<>();
    private ApipDnsRuleWrapper apipWildcard;
    /**
     * Every accepted rule lands here, so isEmpty, equals and hashCode depend only on accepted
     * rules, not on how they are grouped.
     */
    private final Set<ArmrDns> allRules = new HashSet<>();

    private ApipOperationHandlerMaker<String, ArmrDns> builder;
    private ApipRuleUsageAndTaintReport<ArmrDns> compilationReport;

    ArmrDnsRuleStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService,
                       PrivilegedContext privilegedContext, TaintSwitch taintSwitch,
                       TaintInformationService taintInformationService) {
        this.privilegedContext = privilegedContext;
        this.ruleEventService = ruleEventService;

        this.builder = new ApipOperationHandlerMaker<>(TaintOperationHandler.IDENTITY_EXTRACTOR, DNS_CEF_HANDLER,
                ruleLimiter, ruleEventService, taintSwitch, taintInformationService);
        this.alwaysAllowedHosts = getAlwaysAllowedHosts();
    }

    @Override
    public boolean addRule(ArmrDns dnsRule) {
        // A tainted rule whose action is ALLOW is reported as a link error and rejected before it
        // reaches any group.
        if (DataInputsArmrRuleReader.isTainted(dnsRule) &&
                dnsRule.getAction().getActionType() == ArmrActionType.ALLOW) {
            ruleEventService.processRuleLinkError(dnsRule,
                    "Invalid ARMR DNS rule configuration, input is not supported when action is ALLOW.");
            return false;
        }

        // All-targets rules skip target validation and merge into the single wildcard
        // specification by action and severity priority.
        if (ArmrPrimitives.toJavaBoolean(dnsRule.onAllTargets())) {
            if (apipWildcard == null) {
                apipWildcard = new ApipDnsRuleWrapper();
            }
            allRules.add(dnsRule);
            builder.register(dnsRule);
            apipWildcard.specification = ApipHandlerSpecification.withRule(apipWildcard.specification, dnsRule,
                    ArmrRulePriority.ACTION_AND_SEVERITY);
            return true;
        }


        // " Example.COM " and "example.com" share one group, matching the lowercasing checkAccess
        // applies to hosts.
        String dnsLookup = dnsRule.getLookupTarget().toString().trim().toLowerCase();
        // Any colon counts as IPv6 and is rejected before isParameterValid runs.
        if (dnsLookup.contains(":")) { // IPv6
            ruleEventService.processRuleLinkError(dnsRule, "IPv6 addresses are not supported yet in ARMR DNS rules");
            return false;
        }
        if (!isParameterValid(dnsLookup)) {
            ruleEventService.processRuleLinkError(dnsRule,
                    Messages.RulesValidation.invalidDnsLookupHostname(dnsLookup));
            return false;
        }

        ApipDnsRuleWrapper builder = this.apipRules.get(dnsLookup);
        if (builder == null) {
            builder = new ApipDnsRuleWrapper();
            this.apipRules.put(dnsLookup, builder);
        }
        allRules.add(dnsRule);
        this.builder.register(dnsRule);
        builder.specification = ApipHandlerSpecification.withRule(builder.specification, dnsRule,
                ArmrRulePriority.ACTION_AND_SEVERITY);
        return true;
    }

    public boolean checkAccess(String host) {
        // Allows at once when no rule was accepted, when the host is null or empty, or when the
        // call runs in the privileged context.
        if (isEmpty() || StringUtils.isNullOrEmpty(host) || privilegedContext.isInsidePrivilegedContext()) {
            return true;
        }

        // Dropping a trailing dot lets "example.com." hit the "example.com" group. The handler
        // still receives the host as given.
        String lowerCaseHost = StringUtils.trimSuffixCharacter(host, '.').toLowerCase();
        ApipDnsRuleWrapper handler = this.apipRules.get(lowerCaseHost);
        if (handler != null) {
            return handler.dnsHandler.checkAccess(host);
        } else {
            // Consulted only after the exact lookup misses, so an explicit rule for "localhost"
            // still decides that host.
            if (alwaysAllowedHosts.contains(lowerCaseHost)) {
                return true;
            }

            // For "a.b.example.com" this tries "b.example.com", "example.com", then "com", and the
            // first group found decides.
            String dnsSuffix = getDnsSuffix(lowerCaseHost);
            while (dnsSuffix != null) {
                handler = this.apipRules.get(dnsSuffix);
                if (handler != null) {
                    return handler.dnsHandler.checkAccess(host);
                }
                dnsSuffix = getDnsSuffix(dnsSuffix);
            }
            // With no exact, suffix or wildcard group, the lookup is allowed.
            if (this.apipWildcard != null) {
                return this.apipWildcard.dnsHandler.checkAccess(host);
            }
        }

        return true;
    }

    @Override
    public void deactivate() {
        this.compilationReport.clear();
    }

    @Override
    public void activate() {
        if (this.apipWildcard != null) {
            compile(this.apipWildcard);
        }
        for (ApipDnsRuleWrapper builder : this.apipRules.values()) {
            compile(builder);
        }

        this.compilationReport = this.builder.createReport();
        this.compilationReport.commit();
        this.builder = null;
    }

    private void compile(ApipDnsRuleWrapper builder) {
        builder.dnsHandler = this.builder.summonHandler(builder.specification);
    }

    private String getDnsSuffix(String host) {
        // "example.com" yields "com" and "com" yields null, which ends the suffix walk.
        int pos = host.indexOf('.');
        return pos < 0 ? null : host.substring(pos + 1);
    }

    @Override
    public boolean isEmpty() {
        return allRules.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ArmrDnsRuleStorage)) return false;

        ArmrDnsRuleStorage that = (ArmrDnsRuleStorage) o;

        return allRules.equals(that.allRules);

    }

    @Override
    public int hashCode() {
        return allRules.hashCode();
    }

    /**
     * Collected once per storage from the system resolver's nameservers plus the loopback names.
     */
    private Set<String> getAlwaysAllowedHosts() {
        Set<String> allowedHosts = new HashSet<>();
        // Add all configured DNS servers
        allowedHosts.addAll(ResolverConfiguration.open().nameservers());
        // Always allow localhost resolution
        allowedHosts.add("localhost");
        allowedHosts.add("127.0.0.1");
        allowedHosts.add("0:0:0:0:0:0:0:1");
        return allowedHosts;
    }
}
