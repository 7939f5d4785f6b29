/*
 * Blocks callers of waitForAgentStartup while the thread that called lock has not yet called
 * unlock, but only when one of two system properties is set; otherwise every method returns at
 * once. The owner thread and lock object are static state set by lock and cleared by unlock.
 */
package valvirel.core.recompiler;

import valvirel.core.logging.BuiltInSelfTest;

public final class RecompilerLock {
    private static Thread startupThread;
    private static Object startupLock;

    private static final boolean ENABLED =
            Boolean.getBoolean("com.waratek.LockAgentStartup") ||
            Boolean.getBoolean("oceanic.LockAgentStartup");

    private RecompilerLock() {}

    public static void waitForAgentStartup() {
        if (!ENABLED) {
            return;
        }
        // Wait until the thread that locked agent startup has unlocked it
        Object lock = startupLock;
        // Before lock has ever run there is no lock object, so nothing waits.
        if (lock == null) {
            return;
        }
        Thread td = Thread.currentThread();
        synchronized (lock) {
            // The owning thread is never blocked by its own lock. The 100 ms timed wait rechecks
            // the owner even if a notify is missed, and interrupts are ignored.
            while (startupThread != null && startupThread != td) {
                try {
                    lock.wait(100);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public static synchronized void lock() {
        if (!ENABLED) {
            return;
        }
        if (startupThread != null || startupLock != null) {
            // conflicting calls to the locking method
            BuiltInSelfTest.ENVIRONMENT.fail("invalid state");
        }
        startupThread = Thread.currentThread();
        startupLock = new Object();
    }

    public static synchronized void unlock() {
        if (!ENABLED) {
            return;
        }
        if (startupThread == null || startupLock == null) {
            // conflicting calls to the locking method
            BuiltInSelfTest.ENVIRONMENT.fail("invalid state");
        }
        // The owner is cleared under the lock object's monitor and waiters are notified, so they
        // see the change and leave their loop.
        synchronized (startupLock) {
            startupThread = null;
            startupLock.notifyAll();
        }
    }
}
