/*
 * Declares the capacity-check hooks run before characters are added to or changed in a builder.
 * There is one overload per argument form of the append and insert calls: strings, char sequences,
 * char arrays with or without a range, and each primitive type. The builder is passed as Object,
 * so one implementation can serve both StringBuilder and StringBuffer.
 */
package valvirel.core.tainting;

/**
 * This class provides methods which ensure that the capacity of internal buffers in {@link
 * StringBuilder}s/{@link StringBuffer}s is sufficient, before characters are added/changed.
 */
abstract class EnsureCapacityCaller {

	/**
	 * Plain form: the builder must hold at least minimumCapacity elements.
	 */
	public abstract void ensureCapacity(final Object sb, final int minimumCapacity);

	public abstract void ensureCapacity(final String originalVar, final Object sb);

	public abstract void ensureCapacity(final CharSequence originalVar, final Object sb);

	/**
	 * The range form receives the same start and end indices as the matching append call, so only
	 * that slice needs room.
	 */
	public abstract void ensureCapacity(final CharSequence originalVar, final int startIndex, final int endIndex, final Object sb);

	public abstract void ensureCapacity(final char[] originalVar, final Object sb);

	/**
	 * Offset and len select the part of the array that will be added.
	 */
	public abstract void ensureCapacity(final char[] originalVar, final int offset, final int len, final Object sb);

	public abstract void ensureCapacity(final boolean originalVar, final Object sb);

	public abstract void ensureCapacity(final char originalVar, final Object sb);

	public abstract void ensureCapacity(final int originalVar, final Object sb);

	public abstract void ensureCapacity(final long originalVar, final Object sb);

	public abstract void ensureCapacity(final float originalVar, final Object sb);

	public abstract void ensureCapacity(final double originalVar, final Object sb);
}
