/*
 * Wraps one path traversal rule, reading its taint sources and its allow-or-detect and logging
 * flags once at construction, and emits a rule execution event for a given path when the rule asks
 * for logging. Equality and hashing rest on the rule alone, so two wrappers of the same rule are
 * equal even with different limiters.
 */
package valvirel.core.armr.filesystem;

import renlera.api.filesystem.ArmrFileSystem;

import java.util.EnumSet;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleEventExtensions;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.ObjectsUtils;

public final class PathTraversalRuleWrapper {
    private final ArmrFileSystem rule;
    private final EnumSet<TaintSource> taintSources;
    private final boolean isAllowedOrDetect;
    private final boolean shouldLog;
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;

    PathTraversalRuleWrapper(ArmrFileSystem rule, ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
        this.rule = rule;
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
        // Read once here so later checks and events do not read the rule again.
        this.taintSources = ArmrRuleReader.createTaintSources(rule.getDataInputs());
        this.isAllowedOrDetect = ArmrRuleReader.isAllowedOrDetect(rule);
        this.shouldLog = ArmrRuleReader.shouldLog(rule);
    }

    public boolean isAllowedOrDetect() {
        return isAllowedOrDetect;
    }

    public void logEvent(String path, TaintData[] taintData) {
        if (!shouldLog) {
            return;
        }

        ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(rule, path);
        event.addSystemExtension("path", path);
        // Taint extensions are built from the supplied taint data together with this rule's taint
        // sources.
        ArmrTaintedRuleEventExtensions.buildEventExtensions(taintData, taintSources).addExtensions(event);
        // The limiter's verdict is passed along with the event rather than blocking its creation
        // here.
        ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(rule));
    }

    public EnumSet<TaintSource> getTaintSources() {
        return taintSources;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PathTraversalRuleWrapper)) return false;
        PathTraversalRuleWrapper wrapper = (PathTraversalRuleWrapper) o;
        return ObjectsUtils.equals(rule, wrapper.rule);
    }

    @Override
    public int hashCode() {
        return rule.hashCode();
    }
}
