package valvirel.core.armr.handler;

import renlera.api.core.ArmrRule;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.events.armr.ArmrRuleEventService;

/**
 * Contains information about what rules are used by an inspected operation base on its data.
 * A rule is used if it allows or protects a given operation.
 * A rule is unused if it has no effect on an operation.
 * Use {@link #commit()} to produce appropriate link and unlink logging events for
 * used and unused rules.
 * Use {@link #clear()} to unload all rules.
 */
public final class RuleUsageReport<R extends ArmrRule> {

    /**
     * The constructor keeps the given sets as they are. createReport passes fresh copies; empty()
     * passes immutable empty sets.
     */
    private final Set<R> usedRules;
    private final Set<R> unusedRules;
    private final ArmrRuleEventService ruleEventService;

    public static <R extends ArmrRule> RuleUsageReport<R> empty(ArmrRuleEventService ruleEventService) {
        return new RuleUsageReport<>(Collections.<R>emptySet(), Collections.<R>emptySet(), ruleEventService);
    }

    RuleUsageReport(Set<R> usedRules, Set<R> unusedRules, ArmrRuleEventService ruleEventService) {
        this.usedRules = usedRules;
        this.unusedRules = unusedRules;
        this.ruleEventService = ruleEventService;
    }

    /**
     * Returns a new report and leaves this one unchanged. The unused set is shared between both. A
     * rule already in the unused set stays there too, so commit would log it both as linked and as
     * suppressed.
     */
    public RuleUsageReport<R> withUsedRule(R rule) {
        Set<R> usedRulesCopy = new HashSet<>(usedRules);
        usedRulesCopy.add(rule);

        return new RuleUsageReport<>(usedRulesCopy, unusedRules, ruleEventService);
    }

    /**
     * @return the set of the rules marked as used
     */
    public Set<R> getUsedRules() {
        return usedRules;
    }

    /**
     * @return the set of the rules marked as unused
     */
    public Set<R> getUnusedRules() {
        return unusedRules;
    }

    private void logLinkedRules() {
        for (ArmrRule rule : usedRules) {
            ruleEventService.processRuleLink(rule);
        }
    }

    /**
     * Every unused rule gets the same reason text.
     */
    private void logNotlinkedRules(String reason) {
        for (ArmrRule rule : unusedRules) {
            ruleEventService.processRuleLinkSuppressed(rule, reason);
        }
    }

    private void logNotLinkedRules() {
        logNotlinkedRules("other rule(s) has priority");
    }

    /**
     * Issues rule link and suppressed link logging events, for used and unused rules correspondingly.
     */
    public void commit() {
        logLinkedRules();
        logNotLinkedRules();
    }

    /**
     * Used rules were linked by commit, so they get an unlink before the unload. Unused rules only
     * get unloaded.
     */
    private void clearLinkedRules() {
        for (ArmrRule usedRule : usedRules) {
            ruleEventService.processRuleUnlink(usedRule);
            ruleEventService.processRuleUnload(usedRule);
        }
    }

    private void clearUnlinkedRules() {
        for (ArmrRule unusedRule : unusedRules) {
            ruleEventService.processRuleUnload(unusedRule);
        }
    }

    public void clear() {
        clearLinkedRules();
        clearUnlinkedRules();
    }
}
