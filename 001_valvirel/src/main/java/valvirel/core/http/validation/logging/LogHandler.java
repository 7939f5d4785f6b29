package valvirel.core.http.validation.logging;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;

/**
 * Utility class used to generate logging of events that cause an HTTP validation predicate to match or mismatch.
 *  The actual logger will only run if the ARMR Rule on which it is based indicates that logging needs to proceed.
 *  Whether the rule is above its limit is passed on to the event service together with the event.
 */
public abstract class LogHandler {
    /**
     * Does nothing. It is returned for rules that do not log, so callers can call logEvent without
     * a null check.
     */
    static final LogHandler NOOP = new LogHandler() {
        public void logEvent(String validationRule, String value) {
        }
    };

    protected LogHandler() {
    }

    /**
     * Log an ARMR Rule Event based on the logging definition
     * @param validationRule Validation predicate rule that we were evaluating when we decided to log
     * @param value Value which caused the logging to occur
     */
    public abstract void logEvent(String validationRule, String value);

    /**
     * Create a handler that will log events (assuming an armr rule allows it)
     *
     * @param rule Rule whose log entries we are replicating.
     * @param extensions Extension container allowing to add specific information regarding the event.
     * @param ruleLimiter Limiter used to prevent too many rule events from firing
     * @param ruleEventService Service with implementation of how to store or use events from log triggering.
     * @return LogHandler instance that can log event if called to. If the logging rule does not allow to log then a NOOP handler is returned instead.
     */
    public static LogHandler forRule(final ArmrActionableRule rule,
                                     final ArmrRuleEventExtensionContainer extensions,
                                     final ArmrRuleLimiter ruleLimiter,
                                     final ArmrRuleEventService ruleEventService) {
        // The decision is made once, when the handler is created, not again for each event.
        if (!ArmrRuleReader.shouldLog(rule)) {
            return NOOP;
        }

        return new LogHandler() {
            public void logEvent(String validationRule, String value) {
                // A new event is created for every call, so one value that fails several
                // predicates produces several events.
                ArmrRuleEvent armrRuleEvent = ArmrRuleEventCreator.createRuleExecutionEvent(rule, "HTTP input validation");
                armrRuleEvent.addSystemExtension("validationRule", validationRule);
                armrRuleEvent.addSystemExtension("value", value);
                // The caller's extensions are added after validationRule and value.
                extensions.addExtensions(armrRuleEvent);
                // The limit is queried again for each event. The event is passed on even when
                // above the limit, and the service decides what to do with it.
                ruleEventService.processEvent(armrRuleEvent, ruleLimiter.isAboveLimit(rule));
            }
        };
    }
}
