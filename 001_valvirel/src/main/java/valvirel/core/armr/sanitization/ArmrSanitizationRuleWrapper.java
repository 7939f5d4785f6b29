/*
 * Reads a sanitization rule's flags and severity once, at construction, into final fields, so the
 * per-payload sanitization path reads plain Java booleans instead of converting rule primitives
 * each time. Equality and hashing use only the wrapped rule, so two wrappers around equal rules
 * compare equal, and so do the storages that hold them.
 */
package valvirel.core.armr.sanitization;

import renlera.api.ArmrList;
import renlera.api.sanitization.ArmrIgnore;
import renlera.api.sanitization.ArmrSanitization;
import renlera.java.ArmrPrimitives;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.utils.ObjectsUtils;

class ArmrSanitizationRuleWrapper {
    private final ArmrSanitization rule;
    private final boolean isAllowedOrDetect;
    private final boolean shouldLog;
    private final CefSeverity cefSeverity;
    private final boolean hasIgnore;
    private final boolean areUndeterminedValuesSafe;
    private final boolean isUndeterminedValuesLoggingOn;

    ArmrSanitizationRuleWrapper(ArmrSanitization rule) {
        this.rule = rule;
        this.isAllowedOrDetect = ArmrRuleReader.isAllowedOrDetect(rule);
        this.shouldLog = ArmrRuleReader.shouldLog(rule);

        this.hasIgnore = ArmrPrimitives.toJavaBoolean(rule.hasIgnore());

        // The severity comes from the string form of the rule action's severity. It is used only
        // for the event raised when a payload cannot be classified.
        this.cefSeverity = CefSeverity.fromString(rule.getAction().getSeverity().toString());

        this.areUndeterminedValuesSafe = ArmrPrimitives.toJavaBoolean(rule.areUndeterminedValuesSafe());
        this.isUndeterminedValuesLoggingOn = ArmrPrimitives.toJavaBoolean(rule.isUndeterminedValuesLoggingOn());
    }

    public ArmrSanitization getRule() {
        return rule;
    }

    public boolean isAllowedOrDetect() {
        return isAllowedOrDetect;
    }

    boolean shouldLog() {
        return shouldLog;
    }

    boolean hasIgnore() {
        return hasIgnore;
    }

    /**
     * Unlike the flags, the ignore block is read from the rule on each call. Callers check
     * hasIgnore first.
     */
    public ArmrIgnore getIgnore() {
        return rule.getIgnore();
    }

    boolean areUndeterminedValuesSafe() {
        return areUndeterminedValuesSafe;
    }

    public boolean isUndeterminedValuesLoggingOn() {
        return isUndeterminedValuesLoggingOn;
    }

    public CefSeverity getCefSeverity() {
        return cefSeverity;
    }

    public ArmrList getUriPaths() {
        return rule.getUriPaths();
    }

    /**
     * Hashing only the rule matches equals. The cached fields are all derived from that rule, so
     * leaving them out keeps the two consistent.
     */
    @Override
    public int hashCode() {
        return rule.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ArmrSanitizationRuleWrapper)) return false;

        ArmrSanitizationRuleWrapper wrapper = (ArmrSanitizationRuleWrapper) o;

        return ObjectsUtils.equals(rule, wrapper.rule);
    }
}
