package valvirel.core.trampolines;

/**
 * Bootstrap trampoline for the tainting of the JDK's string classes, called by the code that the tainting
 * rewrites into String, AbstractStringBuilder, StringBuilder and StringBuffer: the hash code of a string whose
 * hash field holds a taint cache index, and the growth of a builder's value array, which keeps the taint
 * metadata held in the array's last elements (two chars, or four bytes) at its end.
 * Loaded first among the trampolines, before those classes are rewritten.
 */
public abstract class TaintTrampoline extends BootstrapTrampoline {
    public static final String SLASH_NAME = TaintTrampoline.class.getName().replace('.', '/');

    protected static final Class<?> STRING_BUILDER_CLASS = StringBuilder.class;

    /** Whether the built-in self-test of tainting runs: set by the first implementation. */
    protected static boolean TEST_TAINTING;

    private static TaintTrampoline impl;

    /** The bits that mark a hash field holding a taint cache index. */
    private static int magicMask;

    protected TaintTrampoline(int magicMask, boolean testMode) {
        if (impl == null) {
            TaintTrampoline.magicMask = magicMask;
            TEST_TAINTING = testMode;
            impl = this;
        }
    }

    protected abstract int hashCodeImpl(String string);

    protected abstract int taintedHashCode(String string, int hash);

    protected abstract void expandCapacityImpl(Object object, char[] oldValue, int minimumCapacity);

    protected abstract void expandCapacityImpl(Object object, byte[] oldValue, byte coder, int minimumCapacity);

    protected abstract void trimToSizeImpl(Object object);

    protected abstract String toStringImpl(Object object);

    /** The body of String.hashCode(): hash is the string's hash field. */
    public static int hashCode(String string, int hash) {
        if (magicMask != 0 && (hash & magicMask) == magicMask) {
            return impl.taintedHashCode(string, hash);
        }
        if (hash == 0) {
            return impl.hashCodeImpl(string);
        }
        return hash;
    }

    /** Called at the start of the builders' capacity methods, with their minimum capacity. */
    public static void expandCapacity(int minimumCapacity, Object sb, byte[] value, byte coder) {
        ensureCapacityByte(sb, value, minimumCapacity, coder);
    }

    public static void expandCapacity(int minimumCapacity, Object sb, char[] value) {
        ensureCapacityChar(sb, value, minimumCapacity);
    }

    /** The body of the builders' trimToSize(). */
    public static void trimToSize(Object sb) {
        impl.trimToSizeImpl(sb);
    }

    /**
     * Called where AbstractStringBuilder stores a new value array: returns the array to store, which, when
     * the builder's value is inflated to UTF16, carries the taint metadata of the old array at its end.
     */
    public static byte[] inflate(Object sb, byte[] newValue, byte[] oldValue, int count) {
        if (oldValue != null && newValue != null && newValue.length > oldValue.length
                && oldValue.length >= 4 && newValue.length - 4 >= count << 1) {
            System.arraycopy(oldValue, oldValue.length - 4, newValue, newValue.length - 4, 4);
        }
        return newValue;
    }

    /** Ensures the capacity of a builder, as its own ensureCapacity(int) does. */
    public static void ensureCapacity(Object sb, int minimumCapacity, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, minimumCapacity, coder);
    }

    public static void ensureCapacity(Object sb, int minimumCapacity, char[] value, int count) {
        ensureCapacityChar(sb, value, minimumCapacity);
    }

    // Called at the start of append and insert, with their arguments, the builder, its value array,
    // its count (and coder): grows the array before the builder itself would.

    public static void ensureCapacity(String s, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (s == null ? 4 : s.length()), coder);
    }

    public static void ensureCapacity(String s, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (s == null ? 4 : s.length()));
    }

    public static void ensureCapacity(int index, String s, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (s == null ? 4 : s.length()), coder);
    }

    public static void ensureCapacity(int index, String s, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (s == null ? 4 : s.length()));
    }

    public static void ensureCapacity(CharSequence s, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (s == null ? 4 : s.length()), coder);
    }

    public static void ensureCapacity(CharSequence s, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (s == null ? 4 : s.length()));
    }

    public static void ensureCapacity(int index, CharSequence s, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (s == null ? 4 : s.length()), coder);
    }

    public static void ensureCapacity(int index, CharSequence s, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (s == null ? 4 : s.length()));
    }

    public static void ensureCapacity(CharSequence s, int start, int end, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (end - start), coder);
    }

    public static void ensureCapacity(CharSequence s, int start, int end, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (end - start));
    }

    public static void ensureCapacity(int index, CharSequence s, int start, int end, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (end - start), coder);
    }

    public static void ensureCapacity(int index, CharSequence s, int start, int end, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (end - start));
    }

    public static void ensureCapacity(char[] s, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (s.length), coder);
    }

    public static void ensureCapacity(char[] s, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (s.length));
    }

    public static void ensureCapacity(int index, char[] s, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (s.length), coder);
    }

    public static void ensureCapacity(int index, char[] s, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (s.length));
    }

    public static void ensureCapacity(char[] s, int offset, int len, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (len), coder);
    }

    public static void ensureCapacity(char[] s, int offset, int len, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (len));
    }

    public static void ensureCapacity(int index, char[] s, int offset, int len, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (len), coder);
    }

    public static void ensureCapacity(int index, char[] s, int offset, int len, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (len));
    }

    public static void ensureCapacity(boolean b, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (b ? 4 : 5), coder);
    }

    public static void ensureCapacity(boolean b, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (b ? 4 : 5));
    }

    public static void ensureCapacity(int index, boolean b, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (b ? 4 : 5), coder);
    }

    public static void ensureCapacity(int index, boolean b, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (b ? 4 : 5));
    }

    public static void ensureCapacity(char c, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (1), coder);
    }

    public static void ensureCapacity(char c, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (1));
    }

    public static void ensureCapacity(int index, char c, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (1), coder);
    }

    public static void ensureCapacity(int index, char c, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (1));
    }

    public static void ensureCapacity(int i, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (Integer.toString(i).length()), coder);
    }

    public static void ensureCapacity(int i, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (Integer.toString(i).length()));
    }

    public static void ensureCapacity(int index, int i, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (Integer.toString(i).length()), coder);
    }

    public static void ensureCapacity(int index, int i, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (Integer.toString(i).length()));
    }

    public static void ensureCapacity(long l, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (Long.toString(l).length()), coder);
    }

    public static void ensureCapacity(long l, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (Long.toString(l).length()));
    }

    public static void ensureCapacity(int index, long l, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (Long.toString(l).length()), coder);
    }

    public static void ensureCapacity(int index, long l, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (Long.toString(l).length()));
    }

    public static void ensureCapacity(float f, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (Float.toString(f).length()), coder);
    }

    public static void ensureCapacity(float f, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (Float.toString(f).length()));
    }

    public static void ensureCapacity(int index, float f, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (Float.toString(f).length()), coder);
    }

    public static void ensureCapacity(int index, float f, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (Float.toString(f).length()));
    }

    public static void ensureCapacity(double d, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (Double.toString(d).length()), coder);
    }

    public static void ensureCapacity(double d, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (Double.toString(d).length()));
    }

    public static void ensureCapacity(int index, double d, Object sb, byte[] value, int count, byte coder) {
        ensureCapacityByte(sb, value, count + (Double.toString(d).length()), coder);
    }

    public static void ensureCapacity(int index, double d, Object sb, char[] value, int count) {
        ensureCapacityChar(sb, value, count + (Double.toString(d).length()));
    }

    private static void ensureCapacityByte(Object sb, byte[] value, int minimumCapacity, byte coder) {
        // The last 4 bytes of the array hold the taint metadata.
        if (minimumCapacity > 0 && minimumCapacity > (value.length >> coder) - (4 >> coder)) {
            impl.expandCapacityImpl(sb, value, coder, minimumCapacity);
        }
    }

    private static void ensureCapacityChar(Object sb, char[] value, int minimumCapacity) {
        // The last 2 chars of the array hold the taint metadata.
        if (minimumCapacity > 0 && minimumCapacity > value.length - 2) {
            impl.expandCapacityImpl(sb, value, minimumCapacity);
        }
    }
}
