/*
 * Holds at most one relative and one absolute path traversal rule, gathering their taint sources
 * and a usage report. A rule may fill both slots; a second rule for an occupied slot is reported
 * as a link error and refused with false. activate commits the report and enables tainting for the
 * gathered sources, while deactivate disables those same sources and forgets both rules.
 */
package valvirel.core.armr.filesystem;

import renlera.api.ArmrBoolean;
import renlera.api.constants.ArmrFileSystemConstants;
import renlera.api.filesystem.ArmrFileSystem;

import java.util.EnumSet;

import valvirel.core.Messages;
import valvirel.core.armr.handler.RuleUsageReport;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.ObjectsUtils;

public class PathTraversalRuleStorage {
    /**
     * EnumSet union of both rules' taint sources, so a source used by both appears once.
     */
    private final EnumSet<TaintSource> configuredTaintSources = EnumSet.noneOf(TaintSource.class);
    private PathTraversalRuleWrapper absoluteRule;
    private PathTraversalRuleWrapper relativeRule;
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;
    private final TaintSwitch taintSwitch;
    /**
     * Replaced rather than mutated: withUsedRule returns a new report that is assigned back.
     */
    private RuleUsageReport<ArmrFileSystem> ruleUsageReport;

    PathTraversalRuleStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService, TaintSwitch taintSwitch) {
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
        this.taintSwitch = taintSwitch;
        this.ruleUsageReport = RuleUsageReport.empty(ruleEventService);
    }

    public PathTraversalRuleWrapper getAbsoluteRule() {
        return absoluteRule;
    }

    public PathTraversalRuleWrapper getRelativeRule() {
        return relativeRule;
    }

    boolean addRule(ArmrFileSystem rule) {
        // Checked by identity against the ArmrBoolean.TRUE constant.
        if (rule.onPathTraversalRelative() == ArmrBoolean.TRUE) {
            if (relativeRule != null) {
                logDuplicateRule(rule, ArmrFileSystemConstants.RELATIVE_KEY.toString());
                return false;
            }
            relativeRule = new PathTraversalRuleWrapper(rule, ruleLimiter, ruleEventService);
            configuredTaintSources.addAll(relativeRule.getTaintSources());
            ruleUsageReport = ruleUsageReport.withUsedRule(rule);
        }
        // Not an else branch, so a rule flagged both ways is stored in both slots.
        if (rule.onPathTraversalAbsolute() == ArmrBoolean.TRUE) {
            if (absoluteRule != null) {
                logDuplicateRule(rule, ArmrFileSystemConstants.ABSOLUTE_KEY.toString());
                return false;
            }
            absoluteRule = new PathTraversalRuleWrapper(rule, ruleLimiter, ruleEventService);
            configuredTaintSources.addAll(absoluteRule.getTaintSources());
            ruleUsageReport = ruleUsageReport.withUsedRule(rule);
        }

        return true;
    }

    private void logDuplicateRule(ArmrFileSystem rule, String ruleName) {
        ruleEventService.processRuleLinkError(rule, Messages.RulesValidation.duplicatePathTraversal(ruleName));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PathTraversalRuleStorage)) return false;
        PathTraversalRuleStorage storage = (PathTraversalRuleStorage) o;
        // Equality looks only at the two wrappers, which in turn compare their rules.
        return ObjectsUtils.equals(absoluteRule, storage.absoluteRule) &&
                ObjectsUtils.equals(relativeRule, storage.relativeRule);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(absoluteRule, relativeRule);
    }

    boolean activate() {
        // With no rule stored, tainting is left untouched and false is returned.
        if (isEmpty()) {
            return false;
        }

        ruleUsageReport.commit();
        taintSwitch.setTaintingEnabled(configuredTaintSources);
        return true;
    }

    void deactivate() {
        // Tainting is disabled before the set is cleared, because the set tells which sources to
        // switch off.
        taintSwitch.setTaintingDisabled(configuredTaintSources);
        configuredTaintSources.clear();
        ruleUsageReport.clear();
        absoluteRule = null;
        relativeRule = null;
    }

    public boolean isEmpty() {
        return relativeRule == null && absoluteRule == null;
    }
}
