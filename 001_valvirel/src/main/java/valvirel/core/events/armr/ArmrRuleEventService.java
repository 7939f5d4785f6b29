/*
 * Turns rule lifecycle notices into events. Each process method builds one event through
 * ArmrRuleEventCreator and hands it to the abstract processEvent, always with critical set to
 * false.
 */
package valvirel.core.events.armr;

import renlera.api.core.ArmrRule;

import valvirel.core.events.cef.CefSeverity;

public abstract class ArmrRuleEventService {

    /**
     * Subclasses decide how the event is delivered and what the critical flag changes; the
     * wrappers in this class never pass true.
     */
    public abstract void processEvent(ArmrRuleEvent ruleEvent, boolean critical);


    /**
     * The caller supplies the severity here, while the other wrappers rely on severities fixed in
     * the creator.
     */
    public final void processRuleExecutionError(ArmrRule armrRule, String reason, CefSeverity cefSeverity) {
        processEvent(ArmrRuleEventCreator.createRuleExecutionFailureEvent(armrRule, reason, cefSeverity), false);
    }

    public final void processRuleLoad(ArmrRule armrRule) {
        processEvent(ArmrRuleEventCreator.createRuleLoadEvent(armrRule), false);
    }

    public final void processRuleLink(ArmrRule armrRule) {
        processEvent(ArmrRuleEventCreator.createRuleLinkEvent(armrRule), false);
    }

    public final void processRuleLinkError(ArmrRule armrRule, String reason) {
        processEvent(ArmrRuleEventCreator.createRuleLinkError(armrRule, reason), false);
    }

    public final void processRuleLinkWarning(ArmrRule armrRule, String reason) {
        processEvent(ArmrRuleEventCreator.createRuleLinkWarning(armrRule, reason), false);
    }

    public final void processRuleLinkSkipped(ArmrRule armrRule, String message) {
        processEvent(ArmrRuleEventCreator.createRuleLinkSkippedEvent(armrRule, message), false);
    }

    public final void processRuleLinkSuppressed(ArmrRule armrRule, String reason) {
        processEvent(ArmrRuleEventCreator.createRuleLinkSuppressedEvent(armrRule, reason), false);
    }

    /**
     * The only process method not declared final, so subclasses may change unlink handling alone.
     */
    public void processRuleUnlink(ArmrRule armrRule) {
        processEvent(ArmrRuleEventCreator.createRuleUninkEvent(armrRule), false);
    }

    public final void processRuleUnlinkFailure(ArmrRule armrRule, String reason) {
        processEvent(ArmrRuleEventCreator.createRuleUnlinkFailureEvent(armrRule, reason), false);
    }

    public final void processRuleUnload(ArmrRule armrRule) {
        processEvent(ArmrRuleEventCreator.createRuleUnloadEvent(armrRule), false);
    }

}
