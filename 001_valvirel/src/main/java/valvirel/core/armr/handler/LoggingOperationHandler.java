/*
 * Turns each access check into a logged rule execution event and then returns a verdict that was
 * fixed when the handler was built. The event gets the payload handler's default message and
 * payload extensions, then the caller's extensions. It goes to the event service together with the
 * rule's current over-limit flag.
 */
package valvirel.core.armr.handler;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;

/**
 * Responsible for checking access by the associated rule and logging of the operation.
 *
 * @param <R> the type of rule
 * @param <P> the type of the payload
 */
@SuppressWarnings("SameReturnValue")
final class LoggingOperationHandler<R extends ArmrActionableRule, P> extends OperationHandler<P> {

    private final R rule;
    private final EventPayloadHandler<R, P> eventPayloadHandler;
    private final ArmrRuleLimiter ruleLimiter;
    private final ArmrRuleEventService ruleEventService;
    /**
     * The fixed answer of checkAccess; neither the payload nor the logging outcome changes it.
     */
    private final boolean checkResult;

    LoggingOperationHandler(
            R rule,
            EventPayloadHandler<R, P> eventPayloadHandler,
            ArmrRuleLimiter ruleLimiter,
            ArmrRuleEventService ruleEventService,
            boolean checkResult) {

        this.rule = rule;
        this.eventPayloadHandler = eventPayloadHandler;
        this.ruleLimiter = ruleLimiter;
        this.ruleEventService = ruleEventService;
        this.checkResult = checkResult;
    }

    @Override
    public boolean checkAccess(P payload, ArmrRuleEventExtensionContainer eventExtensions) {
        ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(rule,
                eventPayloadHandler.getDefaultMessage(rule, payload));

        // Payload extensions go on before the caller's container adds its own, so both sets reach
        // the event before it is processed.
        eventPayloadHandler.addPayloadExtensions(event, payload);
        eventExtensions.addExtensions(event);
        // The limiter is asked again on every call, so the flag reflects the rule's state at this
        // moment; the returned verdict does not depend on it.
        ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(rule));

        return checkResult;
    }
}
