/*
 * Reports singleton misuse to a self test; onNeverInitialized never returns normally, ending in
 * fail or an AssertionError.
 */
package valvirel.core;

import valvirel.core.logging.BuiltInSelfTest;

public class SingletonGuard {
    private SingletonGuard(){}

    public static void onAttemptToSetAgain(BuiltInSelfTest sut, String testName) {
        sut.failIfEnabled(testName);
    }

    public static AssertionError onNeverInitialized(BuiltInSelfTest sut, String testName) {
        sut.fail(testName);
        throw new AssertionError           (testName);
    }
}
