/*
 * Returns the VM-backed log when requested, otherwise the shared no-op log.
 */
package valvirel.core.logging;

public class LogFactory {
    public static Log getLog(boolean useVmLog) {
        return useVmLog ? VMLog.getInstance() : NoopLog.NOOP;
    }
}
