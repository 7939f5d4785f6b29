package valvirel.core.http.validation.logging;

import renlera.api.core.ArmrActionableRule;
import renlera.api.http.ArmrHttpValidationType;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;

/**
 * Factory class used to create log handlers for a given field by name. To avoid instantiating the entire log handler
 *  structure for all fields if no fields match a certain pattern or are in alias. We use a factory that will create
 *  them one by one.
 *  This factory is reduced to a NOOP factory if the rule does not require logging.
 *
 */
public abstract class FieldLogHandlerFactory {
    /**
     * Shared by every rule that does not log. Each field gets the shared LogHandler.NOOP, so no
     * per-field objects are created.
     */
    private static final FieldLogHandlerFactory NOOP = new FieldLogHandlerFactory() {
        public LogHandler createHanlerForFieldName(String fieldName) {
            return LogHandler.NOOP;
        }
    };

    /**
     * Create a log handler that is configured to log events for a specific field name.
     *
     * @param fieldName Previously validated and clean field name
     * @return LogHandler created to log validation events for the given field name.
     */
    public abstract LogHandler createHanlerForFieldName(final String fieldName);

    /**
     * Create a factory instance tied to a specific rule that is configured to log events for this rule for any names
     *  provided that match an alias invocation or validation definition.
     *
     * @param rule ArmrRule to log events for
     * @param validationType Type of this validation rule
     * @param ruleLimiter Limiter used to prevent too many rule events from firing
     * @param ruleEventService Service with implementation of how to store or use events from log triggering.
     * @return A Factory that will create handlers that log events if the logging rule applies. NOOP factory otherwise.
     */
    public static FieldLogHandlerFactory forRule(final ArmrActionableRule rule,
                                                 final ArmrHttpValidationType validationType,
                                                 final ArmrRuleLimiter ruleLimiter,
                                                 final ArmrRuleEventService ruleEventService) {
        // Checked once per rule, so the fields of a non-logging rule never build an extension
        // container.
        if (!ArmrRuleReader.shouldLog(rule)) {
            return NOOP;
        }

        return new FieldLogHandlerFactory() {
            public LogHandler createHanlerForFieldName(final String fieldName) {

                // Each field gets its own container, which tags every event with the field name
                // under the validation type's string as key.
                ArmrRuleEventExtensionContainer extensionContainer = new ArmrRuleEventExtensionContainer() {
                    public void addExtensions(ArmrRuleEvent armrRuleEvent) {
                        armrRuleEvent.addSystemExtension(validationType.toString(), fieldName);
                    }
                };

                // LogHandler.forRule checks shouldLog again and returns the NOOP handler if the
                // rule does not log.
                return LogHandler.forRule(rule, extensionContainer, ruleLimiter, ruleEventService);
            }
        };
    }
}
