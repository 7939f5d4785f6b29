/*
 * Writes class-file error diagnostics to VMLog under the given category as a sequence of info
 * entries. Any Throwable thrown while logging is swallowed, so the caller is never disrupted.
 */
package valvirel.core.logging;

import valvirel.core.utils.Base64Helper;

public class ClassToVMLog {
    public static void writeClassFileToLog(LogCategory category, String errorType, String className, Throwable e, String desc, byte[] data, int off, int len) {
        try {
            VMLog.info(category, "Class file error:");
            VMLog.info(category, "errorType=" + errorType);
            VMLog.info(category, "className=" + className);
            VMLog.info(category, "cause=" + e);
            VMLog.info(category, "desc=" + desc);
            // Without a cause, a fresh exception is logged to capture the current stack.
            VMLog.info(category, e != null ? e : new Exception("stack trace"));
            VMLog.info(category, "offset=" + off);
            VMLog.info(category, "length=" + len);
            // Encodes the whole data array, not just the off/len slice.
            VMLog.info(category, "data:\n\n" + Base64Helper.encode(data) + "\n\n");
        } catch (Throwable ignored) {

        }
    }
}
