/*
 * Limits how often each rule may fire. Every rule gets its own counter, kept in a concurrent map
 * so all threads share it. Once a rule has passed maxEvents times, the next call blocks the rule
 * for delayMillis and runs the callback once.
 */
package valvirel.core.events.limits;

import renlera.api.core.ArmrRule;

import java.util.concurrent.ConcurrentHashMap;

final class ThresholdRuleLimiter implements ArmrRuleLimiter {
    private final int maxEvents;
    private final long delayMillis;
    private final LimitReachedCallback callback;

    private final ConcurrentHashMap<ArmrRule,RuleLimits> ruleLimits = new ConcurrentHashMap<>();

    ThresholdRuleLimiter(final int maxEvents, final long delayMillis, final LimitReachedCallback callback) {
        this.maxEvents = maxEvents;
        this.delayMillis = delayMillis;
        this.callback = callback;
    }

    @Override
    public boolean isAboveLimit(final ArmrRule rule) {
        RuleLimits ruleLimits = this.ruleLimits.get(rule);
        if ( ruleLimits == null ) {
            // putIfAbsent keeps one RuleLimits per rule even when two threads miss at the same
            // moment, so both count against the same counter.
            this.ruleLimits.putIfAbsent(rule, new RuleLimits());
            ruleLimits = this.ruleLimits.get(rule); // reget the limits (could have been set by another thread)
        }

        return ruleLimits.isAboveLimit(rule);
    }

    private class RuleLimits {
        private int counter = 0;
        /**
         * Long.MIN_VALUE means no block is in force until the limit is first reached.
         */
        private long limitTimeMillis = Long.MIN_VALUE;

        /**
         * With maxEvents 3 and delayMillis 1000, calls one to three return false. Call four sets
         * the block to now plus 1000, resets the counter, fires the callback and returns true.
         * Calls within that second return true without counting, and afterwards three more pass.
         */
        boolean isAboveLimit(final ArmrRule rule) {
            long nowTimeMillis = System.currentTimeMillis();
            synchronized (this) {
                if ( nowTimeMillis < limitTimeMillis ) {
                    return true;
                }
                if ( counter < maxEvents ) {
                    counter++;
                    return false;
                }

                // now the limit is reached, keep that for a certain amount of time
                limitTimeMillis = nowTimeMillis + delayMillis;
                counter = 0;
            }
            // Runs outside the synchronized block, so other threads checking this rule are not
            // held up while the callback works.
            callback.limitReached(rule, maxEvents, delayMillis);
            return true;
        }
    }

    interface LimitReachedCallback {
        void limitReached(final ArmrRule rule, final int maxEvents, final long delayMillis);
    }
}
