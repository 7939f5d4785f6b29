/*
 * Forwards every ensureCapacity call for a builder whose backing store is a byte array to the
 * TaintTrampoline.ensureCapacity overload of the same shape. Each forwarded call adds three values
 * read straight out of the builder object: its byte[] value array, its int count and its byte
 * coder. The field offsets are fixed at construction and reused for every call, so one instance
 * fits only objects whose class has those fields at those offsets. Nothing is kept between calls;
 * each override re-reads the builder, so the trampoline sees the array, count and coder as they
 * stand at that moment.
 */
package valvirel.core.tainting;

import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.UnsafeUtils;

final class ByteEnsureCapacityCaller extends EnsureCapacityCaller {

    /**
     * Raw field offsets used with UnsafeUtils to read the value array, count and coder. They hold
     * only for the class they were computed from, and the cast to byte[] throws ClassCastException
     * if the object at valueOffset is not a byte array.
     */
    private final long valueOffset;
    private final long countOffset;
    private final long coderOffset;

    ByteEnsureCapacityCaller(long valueOffset, long countOffset, long coderOffset) {
        this.valueOffset = valueOffset;
        this.countOffset = countOffset;
        this.coderOffset = coderOffset;
    }

    /**
     * Minimum-capacity variant. The builder is both passed through and read, so the trampoline
     * gets the requested number together with the builder's current array, count and coder.
     */
    @Override
    public void ensureCapacity(Object builder, int minimumCapacity) {
        TaintTrampoline.ensureCapacity(builder, minimumCapacity, (byte[]) UnsafeUtils.getObject(builder, valueOffset),
                UnsafeUtils.getInt(builder, countOffset), UnsafeUtils.getByte(builder, coderOffset));
    }

    /**
     * The data overloads from here on pass the appended value unchanged, ahead of the buffer and
     * its state. The start/end variants pass the range bounds through without checking them here.
     */
    @Override
    public final void ensureCapacity(String s, Object buffer) {
        TaintTrampoline.ensureCapacity(s, buffer, (byte[]) UnsafeUtils.getObject(buffer, valueOffset),
                UnsafeUtils.getInt(buffer, countOffset), UnsafeUtils.getByte(buffer, coderOffset));
    }

    @Override
    public final void ensureCapacity(CharSequence s, Object buffer) {
        TaintTrampoline.ensureCapacity(s, buffer, (byte[]) UnsafeUtils.getObject(buffer, valueOffset),
                UnsafeUtils.getInt(buffer, countOffset), UnsafeUtils.getByte(buffer, coderOffset));
    }

    @Override
    public final void ensureCapacity(CharSequence s, int start, int end, Object buffer) {
        TaintTrampoline.ensureCapacity(s, start, end, buffer, (byte[]) UnsafeUtils.getObject(buffer, valueOffset),
                UnsafeUtils.getInt(buffer, countOffset), UnsafeUtils.getByte(buffer, coderOffset));
    }

    @Override
    public final void ensureCapacity(char[] s, Object buffer) {
        TaintTrampoline.ensureCapacity(s, buffer, (byte[]) UnsafeUtils.getObject(buffer, valueOffset),
                UnsafeUtils.getInt(buffer, countOffset), UnsafeUtils.getByte(buffer, coderOffset));
    }

    @Override
    public final void ensureCapacity(char[] s, int start, int end, Object buffer) {
        TaintTrampoline.ensureCapacity(s, start, end, buffer, (byte[]) UnsafeUtils.getObject(buffer, valueOffset),
                UnsafeUtils.getInt(buffer, countOffset), UnsafeUtils.getByte(buffer, coderOffset));
    }

    /**
     * Each primitive keeps its own type, so overload resolution picks the matching trampoline
     * method at compile time. There is no boxing and no conversion to text here.
     */
    @Override
    public final void ensureCapacity(boolean b, Object buffer) {
        TaintTrampoline.ensureCapacity(b, buffer, (byte[]) UnsafeUtils.getObject(buffer, valueOffset),
                UnsafeUtils.getInt(buffer, countOffset), UnsafeUtils.getByte(buffer, coderOffset));
    }

    @Override
    public final void ensureCapacity(char c, Object buffer) {
        TaintTrampoline.ensureCapacity(c, buffer, (byte[]) UnsafeUtils.getObject(buffer, valueOffset),
                UnsafeUtils.getInt(buffer, countOffset), UnsafeUtils.getByte(buffer, coderOffset));
    }

    @Override
    public final void ensureCapacity(int i, Object buffer) {
        TaintTrampoline.ensureCapacity(i, buffer, (byte[]) UnsafeUtils.getObject(buffer, valueOffset),
                UnsafeUtils.getInt(buffer, countOffset), UnsafeUtils.getByte(buffer, coderOffset));
    }

    @Override
    public final void ensureCapacity(long l, Object buffer) {
        TaintTrampoline.ensureCapacity(l, buffer, (byte[]) UnsafeUtils.getObject(buffer, valueOffset),
                UnsafeUtils.getInt(buffer, countOffset), UnsafeUtils.getByte(buffer, coderOffset));
    }

    @Override
    public final void ensureCapacity(float f, Object buffer) {
        TaintTrampoline.ensureCapacity(f, buffer, (byte[]) UnsafeUtils.getObject(buffer, valueOffset),
                UnsafeUtils.getInt(buffer, countOffset), UnsafeUtils.getByte(buffer, coderOffset));
    }

    @Override
    public final void ensureCapacity(double d, Object buffer) {
        TaintTrampoline.ensureCapacity(d, buffer, (byte[]) UnsafeUtils.getObject(buffer, valueOffset),
                UnsafeUtils.getInt(buffer, countOffset), UnsafeUtils.getByte(buffer, coderOffset));

    }
}
