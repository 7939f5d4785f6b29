package valvirel.core.events.limits;

import renlera.api.core.ArmrRule;

import valvirel.core.events.armr.ArmrRuleEventService;

/**
 * Makes the limiters of the rule storages: each rule may raise {@code maxEvents} events, then none for
 * {@code delayMillis}, when the threshold event is logged. A {@code maxEvents} of 0 or less sets no limit.
 */
public final class ArmrRuleLimiterFactory {

    private static final ArmrRuleLimiter NO_LIMIT = new ArmrRuleLimiter() {
        @Override
        public boolean isAboveLimit(final ArmrRule rule) {
            return false;
        }
    };

    private final int maxEvents;
    private final long delayMillis;
    private final ThresholdRuleLimiter.LimitReachedCallback callback;

    public ArmrRuleLimiterFactory(final int maxEvents, final long delayMillis,
                                  final ArmrRuleEventService ruleEventService) {
        this.maxEvents = maxEvents;
        this.delayMillis = delayMillis;
        this.callback = new LogThresholdReachedEventCallback(ruleEventService);
    }

    public ArmrRuleLimiter newRuleLimiter() {
        if (maxEvents <= 0) {
            return NO_LIMIT;
        }
        return new ThresholdRuleLimiter(maxEvents, delayMillis, callback);
    }
}
