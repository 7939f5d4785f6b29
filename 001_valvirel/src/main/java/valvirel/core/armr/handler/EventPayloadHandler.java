package valvirel.core.armr.handler;

import valvirel.core.events.armr.ArmrRuleEvent;

/**
 * Describes the payload of an operation checked by a rule in the rule's execution event.
 *
 * @param <R> the type of rule
 * @param <P> the type of the payload
 */
public interface EventPayloadHandler<R, P> {

    /**
     * @return the event message used when the rule's action gives none
     */
    String getDefaultMessage(R rule, P payload);

    /**
     * Adds the payload's extensions to the event.
     */
    void addPayloadExtensions(ArmrRuleEvent event, P payload);
}
