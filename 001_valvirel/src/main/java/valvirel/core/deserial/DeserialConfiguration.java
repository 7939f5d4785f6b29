package valvirel.core.deserial;

/**
 * Container of DESERIAL configuration values
 */
public final class DeserialConfiguration {

    /**
     * Applies to hashCode calls counted per thread between entering and leaving the outermost
     * boundary. A count equal to the limit is still allowed.
     */
    private static final int MAX_INVOCATIONS = 100_000;

    private static final long MAX_SLEEP_MILLIS = 2500L;

    private final long maxBytes;

    public DeserialConfiguration(final long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /**
     * @param millis amount of time you want to sleep
     * @return whether the current thread can sleep
     */
    boolean isSleepAllowed(final long millis) {
        // The limit is strict: 2499 ms is allowed, but 2500 ms is refused.
        if(millis < MAX_SLEEP_MILLIS) {
            return true;
        }
        return false;
    }

    /**
     * @param numMethodInvocations method invocations
     * @return whether you can continue invoking method calls
     */
    boolean isMethodInvocationAllowed(final int numMethodInvocations) {
        return numMethodInvocations <= getMaxInvocationsLimit();
    }

    public int getMaxInvocationsLimit() {
        return MAX_INVOCATIONS;
    }

    /**
     * @param totalBytesRead total number of bytes read so far
     * @return whether the maximum number of bytes read allowed has been exceeded
     */
    boolean hasMaximumBytesReadReached(final long totalBytesRead) {
        // The limit is strict: reading exactly maxBytes is allowed, and maxBytes + 1 trips it.
        return totalBytesRead > maxBytes;
    }

    public long getMaxBytesLimit() {
        return this.maxBytes;
    }

}
