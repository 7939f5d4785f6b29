/*
 * Holds mutable deserialization bookkeeping for one thread: a nesting count of open boundaries, an
 * isAttackFound flag, a hash-code call count, and a set of privilege names whose de-escalation is
 * paused, which is created lazily.
 */
package valvirel.core.deserial;

import java.util.HashSet;

final class LocalDeserialState {

    int boundariesCounter;
    boolean isAttackFound;

    private HashSet<String> pausedPrivileges;
    int hashCodeInvocationsCounter;

    LocalDeserialState() {
    }

    private int incrementBoundariesCounter(int value) {
        boundariesCounter += value;

        // The hash-code count is cleared whenever the counter lands on exactly 1. For example, a
        // decrement from 2 to 1 resets it, while a decrement from 1 to 0 does not.
        if (boundariesCounter == 1)
            resetHashCodeInvocationsCounter();

        return boundariesCounter;
    }

    int decrementBoundariesCounter() {
        return incrementBoundariesCounter(-1);
    }

    boolean isOutsideBoundaries() {
        return !isBoundariesCounterPositive();
    }

    boolean isBoundariesCounterPositive() {
        return boundariesCounter > 0;
    }

    /**
     * The set is created on the first pause. Pausing the same name twice stores it once, so a
     * single resume removes it.
     */
    void pauseDeEscalation(String privilege) {
        if (pausedPrivileges == null)
            pausedPrivileges = new HashSet<String>();

        pausedPrivileges.add(privilege);
    }

    boolean isDeEscalationPaused(String privilege) {
        return pausedPrivileges != null && pausedPrivileges.contains(privilege);
    }

    void resumeDeEscalation(String privilege) {
        if (pausedPrivileges != null)
            pausedPrivileges.remove(privilege);
    }

    private void resetHashCodeInvocationsCounter() {
        hashCodeInvocationsCounter = 0;
    }
}
