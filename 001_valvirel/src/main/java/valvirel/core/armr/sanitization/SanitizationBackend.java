/*
 * Entry point for sanitization rules. applyRules builds a new SanitizationRuleStorage with a new
 * rule limiter and the shared event service, then passes it, the rules and the holder to
 * ArmrStorageUtils.configureAndApply. Each logAndSanitize call reads whatever storage the holder
 * holds at that moment. A null storage means sanitization is off, and every payload is then
 * reported SAFE.
 */
package valvirel.core.armr.sanitization;

import renlera.api.sanitization.ArmrSanitization;

import java.util.List;

import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerResult;

public final class SanitizationBackend implements ArmrRulesBackend<ArmrSanitization> {
    /**
     * A simple holder. isSanitizationEnabled treats a null value from get as meaning no rules are
     * installed.
     */
    private final StorageHolder<SanitizationRuleStorage> storageHolder = StorageHolder.createSimpleHolder();
    private final ArmrRuleServices armrRuleServices;

    public SanitizationBackend(ArmrRuleServices armrRuleServices) {
        this.armrRuleServices = armrRuleServices;
    }

    private SanitizationRuleStorage getRuleStorage() {
        return storageHolder.get();
    }

    @Override
    public boolean applyRules(List<ArmrSanitization> rules) {
        return ArmrStorageUtils.configureAndApply(
                new SanitizationRuleStorage(
                        armrRuleServices.getRuleLimiterFactory().newRuleLimiter(),
                        armrRuleServices.getRuleEventService()),
                rules,
                storageHolder
        );
    }

    public boolean isSanitizationEnabled() {
        return getRuleStorage() != null;
    }

    public SanitizerResult logAndSanitize(String[] payloads, LoggingDetails details, String uri) {
        // The holder is read once into a local, so the null check and the call that follows use
        // the same storage object.
        SanitizationRuleStorage ruleStorage = getRuleStorage();

        if (ruleStorage == null) {
            return SanitizerResult.SAFE;
        }

        return ruleStorage.logAndSanitize(payloads, details, uri);
    }

    public SanitizerResult logAndSanitize(String payload, LoggingDetails details, String uri) {
        SanitizationRuleStorage ruleStorage = getRuleStorage();

        if (ruleStorage == null) {
            return SanitizerResult.SAFE;
        }

        return ruleStorage.logAndSanitize(payload, details, uri);
    }
}
