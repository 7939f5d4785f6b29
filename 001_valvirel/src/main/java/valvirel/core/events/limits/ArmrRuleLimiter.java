package valvirel.core.events.limits;

import renlera.api.core.ArmrRule;

/**
 * Limits the number of events sent for a rule.
 */
public interface ArmrRuleLimiter {

    /**
     * Counts an event of the rule.
     *
     * @return true if the rule has passed its limit and the event is not to be sent
     */
    boolean isAboveLimit(ArmrRule rule);
}
