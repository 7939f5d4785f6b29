package valvirel.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Static class with utilities for working with {@link Throwable} errors and exceptions.
 * </p>
 */
public final class ThrowableUtils {

    /**
     * Rethrows the given {@code t} as an unchecked exception of unknown type.
     * </p>
     * 
     * @param t
     *            {@code t} to rethrow as an unchecked exception
     */
    public static void rethrowAsUncheckedException(Throwable t) {
        // The Throwable is passed through as given, with no wrapping.
        UnsafeUtils.throwException(t);
    }

    /**
     * Returns a string representation of the given {@link Throwable} object (its stack trace).
     * </p>
     * 
     * @param t
     *            {@code t} object to get a string representation from
     * @return a string representation of the given {@code t} object, if it's {@code null} returns "null"
     */
    public static String toString(Throwable t) {
        if (t == null) {
            return "null";
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Autoflush, and printStackTrace writes through into baos.
        PrintStream ps = new PrintStream(baos, true);
        t.printStackTrace(ps);
        // Both the PrintStream and this constructor use the platform default charset, so the text
        // decodes as written.
        return new String(baos.toByteArray());
    }
}
