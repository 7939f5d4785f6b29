/*
 * Does the same forwarding as the byte-array caller, but for builders whose value field holds a
 * char[]. Each ensureCapacity override reads the array and the int count through UnsafeUtils, at
 * offsets fixed at construction. It hands them, with the call's own arguments, to the
 * TaintTrampoline.ensureCapacity overload of the same shape. There is no coder field to read, so
 * every trampoline call takes one argument fewer than in the byte variant. Nothing is cached
 * between calls.
 */
package valvirel.core.tainting;

import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.UnsafeUtils;

final class CharEnsureCapacityCaller extends EnsureCapacityCaller {

    /**
     * Offsets of the char[] value field and int count field of the target class. Reading an object
     * with another layout yields wrong data, and a value that is not a char[] makes the cast throw
     * ClassCastException.
     */
    private final long valueOffset;
    private final long countOffset;

    CharEnsureCapacityCaller(long valueOffset, long countOffset) {
        this.valueOffset = valueOffset;
        this.countOffset = countOffset;
    }

    /**
     * Minimum-capacity variant. The requested size is passed as given, together with the current
     * array and count, both read fresh on every call.
     */
    @Override
    public void ensureCapacity(Object sb, int minimumCapacity) {
        TaintTrampoline.ensureCapacity(sb, minimumCapacity, (char[]) UnsafeUtils.getObject(sb, valueOffset),
                UnsafeUtils.getInt(sb, countOffset));
    }

    /**
     * The data overloads pass the appended value, and where present its start and end bounds,
     * untouched. The count read is the builder's length at the moment of the call.
     */
    @Override
    public final void ensureCapacity(String s, Object sb) {
        TaintTrampoline.ensureCapacity(s, sb, (char[]) UnsafeUtils.getObject(sb, valueOffset),
                UnsafeUtils.getInt(sb, countOffset));
    }

    @Override
    public final void ensureCapacity(CharSequence s, Object sb) {
        TaintTrampoline.ensureCapacity(s, sb, (char[]) UnsafeUtils.getObject(sb, valueOffset),
                UnsafeUtils.getInt(sb, countOffset));
    }

    @Override
    public final void ensureCapacity(CharSequence s, int start, int end, Object sb) {
        TaintTrampoline.ensureCapacity(s, start, end, sb, (char[]) UnsafeUtils.getObject(sb, valueOffset),
                UnsafeUtils.getInt(sb, countOffset));
    }

    @Override
    public final void ensureCapacity(char[] s, Object sb) {
        TaintTrampoline.ensureCapacity(s, sb, (char[]) UnsafeUtils.getObject(sb, valueOffset),
                UnsafeUtils.getInt(sb, countOffset));
    }

    @Override
    public final void ensureCapacity(char[] s, int start, int end, Object sb) {
        TaintTrampoline.ensureCapacity(s, start, end, sb, (char[]) UnsafeUtils.getObject(sb, valueOffset),
                UnsafeUtils.getInt(sb, countOffset));
    }

    /**
     * Primitive values keep their own types, so overload resolution picks the matching trampoline
     * method without boxing.
     */
    @Override
    public final void ensureCapacity(boolean b, Object sb) {
        TaintTrampoline.ensureCapacity(b, sb, (char[]) UnsafeUtils.getObject(sb, valueOffset),
                UnsafeUtils.getInt(sb, countOffset));
    }

    @Override
    public final void ensureCapacity(char c, Object sb) {
        TaintTrampoline.ensureCapacity(c, sb, (char[]) UnsafeUtils.getObject(sb, valueOffset),
                UnsafeUtils.getInt(sb, countOffset));
    }

    @Override
    public final void ensureCapacity(int i, Object sb) {
        TaintTrampoline.ensureCapacity(i, sb, (char[]) UnsafeUtils.getObject(sb, valueOffset),
                UnsafeUtils.getInt(sb, countOffset));
    }

    @Override
    public final void ensureCapacity(long l, Object sb) {
        TaintTrampoline.ensureCapacity(l, sb, (char[]) UnsafeUtils.getObject(sb, valueOffset),
                UnsafeUtils.getInt(sb, countOffset));
    }

    @Override
    public final void ensureCapacity(float f, Object sb) {
        TaintTrampoline.ensureCapacity(f, sb, (char[]) UnsafeUtils.getObject(sb, valueOffset),
                UnsafeUtils.getInt(sb, countOffset));
    }

    @Override
    public final void ensureCapacity(double d, Object sb) {
        TaintTrampoline.ensureCapacity(d, sb, (char[]) UnsafeUtils.getObject(sb, valueOffset),
                UnsafeUtils.getInt(sb, countOffset));

    }
}
