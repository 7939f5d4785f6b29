package valvirel.core.utils;

/**
 * A per-thread flag that guards a section of code against being re-entered by the same thread.
 */
public final class ReentrancyLock {
    private final ThreadLocal<Boolean> locked = new ThreadLocal<Boolean>();

    /**
     * @return whether the current thread holds the lock
     */
    public boolean isLocked() {
        return locked.get() != null;
    }

    public void lock() {
        locked.set(Boolean.TRUE);
    }

    public void unlock() {
        locked.remove();
    }
}
