/*
 * Captures the current call stack through Throwable and strips frames whose class name starts with
 * "valvirel.". It offers either a compacted array or a same-length array with those frames set to
 * null.
 */
package valvirel.core.events;

import java.util.Arrays;

/**
 * A Throwable whose stack trace leaves out frames of valvirel classes.
 *
 */
public class TraceLogThrowable extends Throwable {

    @Override
    public StackTraceElement[] getStackTrace() {
        return getStackTraceImpl(false);
    }

    /**
     * Keeps indices aligned with the raw trace: for frames [java.A, valvirel.B, java.C] it returns
     * [A, null, C], while getStackTrace returns [A, C].
     */
    public StackTraceElement[] getZeroCopyStackTrace() {
        return getStackTraceImpl(true);
    }

    private StackTraceElement[] getStackTraceImpl(boolean zeroCopy) {
        StackTraceElement[] stackTrace = super.getStackTrace();

        int nextIndex = 0;
        for (int i = 0; i < stackTrace.length; ++i) {
            StackTraceElement element = stackTrace[i];
            StackTraceElement sanitized = sanitize(element);
            if (zeroCopy) {
                if (sanitized != element) {
                    stackTrace[i] = sanitized;
                }
            } else if (sanitized != null) {
                stackTrace[nextIndex++] = sanitized;
            }
        }

        // Trims the unused tail left after compacting in place; this step is skipped when no frame
        // was removed.
        if (!zeroCopy && nextIndex < stackTrace.length) {
            stackTrace = Arrays.copyOf(stackTrace, nextIndex);
        }

        return stackTrace;
    }

    private static StackTraceElement sanitize(StackTraceElement element) {
        if (element == null) {
            return null;
        }

        if (element.getClassName().startsWith("valvirel.")) {
            return null;
        } else {
            return element;
        }
    }
}
