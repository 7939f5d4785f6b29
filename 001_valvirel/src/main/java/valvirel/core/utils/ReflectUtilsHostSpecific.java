package valvirel.core.utils;

/**
 * Caller lookup of the running JVM.
 */
public final class ReflectUtilsHostSpecific {

    private ReflectUtilsHostSpecific() {
    }

    /**
     * @param depth 0 for this class, 1 for the class calling this method, 2 for its caller, and so on
     * @return the class at that depth of the call stack, or null if the stack is not that deep
     */
    public static Class<?> getCallerClass(final int depth) {
        return ReflectionUtils.getCallerClass(depth + 1);
    }
}
