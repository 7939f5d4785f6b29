/*
 * Holds one shared controller for privileged contexts: the setter stores it and wakes all waiters
 * on the class monitor, and the getter waits until a controller is present.
 */
package valvirel.otel.impl;

import valvirel.core.privileges.PrivilegedContextController;

public class TelemetryPrivilegedContext {
    private static PrivilegedContextController CONTROLLER;
    public synchronized static void setPrivilegedContextController(
            PrivilegedContextController controller) {
        CONTROLLER = controller;
        TelemetryPrivilegedContext.class.notifyAll();
    }
    synchronized static PrivilegedContextController getPrivilegedContextController()
            throws InterruptedException {
        // Rechecks after every wake-up, so a spurious wake-up keeps waiting.
        while (CONTROLLER == null) {
            TelemetryPrivilegedContext.class.wait();
        }
        return CONTROLLER;
    }
}
