package valvirel.core.trampolines;

/**
 * Reads the action returned by an enter hook: whether to return, and the value to return or replace.
 */
public abstract class ActionTrampoline extends BootstrapTrampoline {
    public static final String SLASH_NAME = ActionTrampoline.class.getName().replace('.', '/');

    private static ActionTrampoline impl;

    /** The action that lets the hooked method go on. */
    private static Object nop;

    protected ActionTrampoline(Object nop) {
        if (impl == null) {
            impl = this;
            ActionTrampoline.nop = nop;
        }
    }

    protected abstract boolean isReturnImpl(Object action);

    protected abstract boolean replaceImpl(Object action, int index, boolean value);

    protected abstract byte replaceImpl(Object action, int index, byte value);

    protected abstract short replaceImpl(Object action, int index, short value);

    protected abstract char replaceImpl(Object action, int index, char value);

    protected abstract int replaceImpl(Object action, int index, int value);

    protected abstract float replaceImpl(Object action, int index, float value);

    protected abstract long replaceImpl(Object action, int index, long value);

    protected abstract double replaceImpl(Object action, int index, double value);

    protected abstract Object replaceImpl(Object action, int index, Object value);

    protected abstract boolean returnBooleanImpl(Object action);

    protected abstract byte returnByteImpl(Object action);

    protected abstract short returnShortImpl(Object action);

    protected abstract char returnCharImpl(Object action);

    protected abstract int returnIntImpl(Object action);

    protected abstract float returnFloatImpl(Object action);

    protected abstract long returnLongImpl(Object action);

    protected abstract double returnDoubleImpl(Object action);

    protected abstract Object returnObjectImpl(Object action);

    /** Hooks that have nothing to do return null or the no-op action: the method then goes on. */
    public static boolean isReturn(Object action) {
        if (action == null || action == nop) {
            return false;
        }
        return impl.isReturnImpl(action);
    }

    public static boolean replace(Object action, int index, boolean value) {
        return impl.replaceImpl(action, index, value);
    }

    public static byte replace(Object action, int index, byte value) {
        return impl.replaceImpl(action, index, value);
    }

    public static short replace(Object action, int index, short value) {
        return impl.replaceImpl(action, index, value);
    }

    public static char replace(Object action, int index, char value) {
        return impl.replaceImpl(action, index, value);
    }

    public static int replace(Object action, int index, int value) {
        return impl.replaceImpl(action, index, value);
    }

    public static float replace(Object action, int index, float value) {
        return impl.replaceImpl(action, index, value);
    }

    public static long replace(Object action, int index, long value) {
        return impl.replaceImpl(action, index, value);
    }

    public static double replace(Object action, int index, double value) {
        return impl.replaceImpl(action, index, value);
    }

    public static Object replace(Object action, int index, Object value) {
        return impl.replaceImpl(action, index, value);
    }

    public static boolean returnBoolean(Object action) {
        return impl.returnBooleanImpl(action);
    }

    public static byte returnByte(Object action) {
        return impl.returnByteImpl(action);
    }

    public static short returnShort(Object action) {
        return impl.returnShortImpl(action);
    }

    public static char returnChar(Object action) {
        return impl.returnCharImpl(action);
    }

    public static int returnInt(Object action) {
        return impl.returnIntImpl(action);
    }

    public static float returnFloat(Object action) {
        return impl.returnFloatImpl(action);
    }

    public static long returnLong(Object action) {
        return impl.returnLongImpl(action);
    }

    public static double returnDouble(Object action) {
        return impl.returnDoubleImpl(action);
    }

    public static Object returnObject(Object action) {
        return impl.returnObjectImpl(action);
    }
}
