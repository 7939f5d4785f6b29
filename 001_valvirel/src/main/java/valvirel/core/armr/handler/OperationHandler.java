package valvirel.core.armr.handler;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;

/**
 * Checks operation access controlled by an ARMR rule.
 * Depending on the type of rule, it ensures that the operation is either allowed or protected.
 * It also generates logging events for the operation if the rule requires logging.
 *
 * @param <P> the type of the payload
 */
@SuppressWarnings("SameReturnValue")
public abstract class OperationHandler<P> {

    /**
     * Shared stateless handlers for rules that don't log. The raw type lets one instance serve any
     * payload type.
     */
    private static final OperationHandler DENY = new OperationHandler() {
        @Override
        public boolean checkAccess(Object payload, ArmrRuleEventExtensionContainer eventExtensions) {
            return false;
        }
    };

    private static final OperationHandler ALLOW = new OperationHandler() {
        @Override
        public boolean checkAccess(Object payload, ArmrRuleEventExtensionContainer eventExtensions) {
            return true;
        }
    };

    static <R extends ArmrActionableRule, P> OperationHandler<P> createHandler(
            R rule,
            EventPayloadHandler<R, P> eventPayloadHandler,
            ArmrRuleLimiter ruleLimiter,
            ArmrRuleEventService ruleEventService) {
        // The allow or deny result is read from the rule once and kept for the handler's lifetime.
        final boolean checkResult = ArmrRuleReader.isAllowedOrDetect(rule);

        if (ArmrRuleReader.shouldLog(rule)) {
            return new LoggingOperationHandler<>(rule, eventPayloadHandler, ruleLimiter, ruleEventService, checkResult);
        }

        // Rules without logging share these constants, so handlers from different rules may be the
        // same instance.
        return checkResult ? ALLOW : DENY;
    }

    protected OperationHandler() {
    }

    /**
     * Checks the operation payload for access with the associated rule.
     * Depending on the type of rule, it ensures that the operation is either allowed or protected.
     * It also generates an associated logging event
     * for the operation if the rule requires logging.
     *
     * @return true - the operation is allowed; false - the operation is protected
     */
    public abstract boolean checkAccess(P payload, ArmrRuleEventExtensionContainer eventExtensions);
}
