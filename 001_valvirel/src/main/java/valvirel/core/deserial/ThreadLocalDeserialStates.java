/*
 * Gives each thread its own LocalDeserialState, created lazily on first access. The counters and
 * the found flag exposed here read or change only the calling thread's copy. Every accessor goes
 * through summonState, so no call ever works on a missing state.
 */
package valvirel.core.deserial;

class ThreadLocalDeserialStates {

    private final ThreadLocal<LocalDeserialState> stateHolder;

    ThreadLocalDeserialStates() {
        stateHolder = new ThreadLocal<LocalDeserialState>();
    }

    /**
     * Replaces the thread's state as a whole, clearing both counters, the found flag and any
     * paused privileges.
     */
    void reset() {
        stateHolder.set(new LocalDeserialState());
    }

    /**
     * @return returns incremented value
     */
    int incrementBoundariesCounter() {
        return incrementBoundariesCounter(1);
    }

    private int incrementBoundariesCounter(int value) {
        final LocalDeserialState deserialState = summonState();
        // Adds straight to the field, so unlike the decrement path in LocalDeserialState, this
        // never clears the hash-code count.
        deserialState.boundariesCounter += value;

        return deserialState.boundariesCounter;
    }

    int getBoundariesCounter() {
        return summonState().boundariesCounter;
    }

    boolean isBoundariesCounterPositive() {
        return summonState().boundariesCounter > 0;
    }

    boolean isBoundariesCounterNegative() {
        return summonState().boundariesCounter < 0;
    }

    /**
     * @return returns incremented value
     */
    int incrementHashCodeInvocationsCounter() {
        return incrementHashCodeInvocationsCounter(1);
    }

    int incrementHashCodeInvocationsCounter(int value) {
        final LocalDeserialState deserialState = summonState();
        deserialState.hashCodeInvocationsCounter += value;

        return deserialState.hashCodeInvocationsCounter;
    }

    int getHashCodeIncocationsCounter() {
        return summonState().hashCodeInvocationsCounter;
    }

    void attackFound() {
        summonState().isAttackFound = true;
    }

    boolean hasAttackBeenFound() {
        return summonState().isAttackFound;
    }

    LocalDeserialState summonState() {
        LocalDeserialState deserialState = stateHolder.get();
        // On the first access from a thread, the state is created through reset and then read
        // back.
        if (deserialState == null) {
            reset();
            deserialState = stateHolder.get();
        }

        return deserialState;
    }
}
