/*
 * Reports that a rule has hit its event limit. It builds a low-severity LINK_RULE event for that
 * rule, marks it successful and attaches a message built from the limit and the pause length. The
 * event then goes to the rule event service.
 */
package valvirel.core.events.limits;

import renlera.api.core.ArmrRule;

import valvirel.core.Messages;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;

public final class LogThresholdReachedEventCallback implements ThresholdRuleLimiter.LimitReachedCallback {
    private final ArmrRuleEventService ruleEventService;

    public LogThresholdReachedEventCallback(final ArmrRuleEventService ruleEventService) {
        this.ruleEventService = ruleEventService;
    }

    @Override
    public void limitReached(final ArmrRule rule, final int maxEvents, final long delayMillis) {
        ArmrRuleEvent cefEvent = new ArmrRuleEvent(rule, CefEventType.LINK_RULE, CefSeverity.LOW);
        cefEvent.addSystemExtension("outcome","success");
        cefEvent.addSystemExtension("msg", Messages.eventThresholdReached(maxEvents, delayMillis));
        ruleEventService.processEvent(cefEvent,false);
    }
}
