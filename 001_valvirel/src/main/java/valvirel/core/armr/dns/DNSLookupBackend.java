/*
 * Serves DNS lookup checks from the currently applied rule storage and replaces that storage when
 * a new rule list arrives. applyRules builds a fresh ArmrDnsRuleStorage with its own rule limiter,
 * the event service and the injected taint and privilege services. It then hands storage, rules
 * and holder to ArmrStorageUtils.configureAndApply and returns that call's result. isLookupAllowed
 * reads the holder on every call.
 */
package valvirel.core.armr.dns;

import renlera.api.dns.ArmrDns;

import java.util.List;

import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.privileges.PrivilegedContext;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;

public class DNSLookupBackend implements DNSLookupService, ArmrRulesBackend<ArmrDns> {

    private final StorageHolder<ArmrDnsRuleStorage> storageHolder = StorageHolder.createSimpleHolder();
    private final ArmrRuleServices armrRuleServices;
    private final PrivilegedContext privilegedContext;
    private final TaintSwitch taintSwitch;
    private final TaintInformationService taintInformationService;

    public DNSLookupBackend(ArmrRuleServices armrRuleServices, PrivilegedContext privilegedContext,
                            TaintSwitch taintSwitch, TaintInformationService taintInformationService) {
        this.armrRuleServices = armrRuleServices;
        this.privilegedContext = privilegedContext;
        this.taintSwitch = taintSwitch;
        this.taintInformationService = taintInformationService;
    }

    @Override
    public boolean isLookupAllowed(String hostname) {
        final ArmrDnsRuleStorage armrRuleStorage = storageHolder.get();
        // With no storage in the holder, every lookup is allowed.
        if (armrRuleStorage == null) {
            return true;
        }

        return armrRuleStorage.checkAccess(hostname);
    }

    @Override
    public boolean applyRules(List<ArmrDns> rules) {
        // Each applied rule list gets a new limiter from the factory.
        ArmrDnsRuleStorage ruleStorage = new ArmrDnsRuleStorage(armrRuleServices.getRuleLimiterFactory().newRuleLimiter(),
                armrRuleServices.getRuleEventService(), privilegedContext, this.taintSwitch,
                this.taintInformationService);

        return ArmrStorageUtils.configureAndApply(ruleStorage, rules, storageHolder);
    }
}
