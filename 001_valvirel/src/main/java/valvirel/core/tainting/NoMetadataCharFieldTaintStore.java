/*
 * Taint store for builders whose value array is a char array. It keeps the TaintCache index in the
 * last two chars past the used count: the high half of the magic-marked int, then the low half. A
 * lookup decodes them only when they lie beyond the content and the first char carries the 12
 * magic bits. A write grows the array whenever the tail would overlap the content. Strings use the
 * base class's hash-field scheme.
 */
package valvirel.core.tainting;

import java.util.Arrays;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.StringInternals;
import valvirel.core.utils.UnsafeUtils;

/**
 * {@link TaintStore} which stores magic-marked cache indices in the trailing chars of the value array of
 * {@link StringBuilder} or {@link StringBuffer} objects, growing the array when needed.
 */
final class NoMetadataCharFieldTaintStore extends NoMetadataTaintStore {

	/**
	 * Number of trailing chars in the value array reserved for the magic-marked cache index.
	 */
	private static final int TAINTED_CHAR_ELEMENTS = 2;

	@Override
	final boolean isTainted(final StringBuilder sb) {
		// The StringBuilder and StringBuffer overloads differ only in the field offsets passed to
		// the shared helpers.
		return this.isTainted(sb, StringInternals.STRING_BUILDER_VALUE_OFFSET, StringInternals.STRING_BUILDER_COUNT_OFFSET);
	}

	@Override
	final boolean isTainted(final StringBuffer sb) {
		return this.isTainted(sb, StringInternals.STRING_BUFFER_VALUE_OFFSET, StringInternals.STRING_BUFFER_COUNT_OFFSET);
	}

	private static boolean isTainted(final Object s, final long valueFieldOffset, final long countFieldOffset) {
		final int index = getCacheIndex(s, valueFieldOffset, countFieldOffset);
		if (index < 0) {
			return false;
		}
		return TaintCache.get(s, index) != null;
	}

	@Override
	final void setTaintData(final String s, final TaintData[] taintData, final boolean isVolatile) {
		if (taintData != null) {
			// The real hash goes into the cache entry before the hash field is overwritten with
			// the marked index.
			final int index = MAGIC_32_BIT_MASK | TaintCache.addWithHashCode(s, taintData, TaintTrampolineImpl.computeHashCode(s));
			NoMetadataTaintStore.writeHashCode(s, index, isVolatile);
		} else {
			NoMetadataTaintStore.clearTaintData(s);
		}
	}

	private static void setTaintData(final Object s, final long valueFieldOffset, final long countFieldOffset,
			final TaintData[] taintData) {
		if (taintData != null) {
			// A failed resize leaves the builder unmarked and skips the test-mode check.
			if (!writeChars(s, valueFieldOffset, countFieldOffset, taintData)) {
				return;
			}
		} else {
			// Only the cache entry is cleared; the two tail chars remain.
			clearTaintData(s, valueFieldOffset, countFieldOffset);
		}

		if (TaintDebugger.TEST_TAINTING) {
			testSetTaintData(s, valueFieldOffset, countFieldOffset, taintData);
		}
	}

	private static void testSetTaintData(final Object s, final long valueFieldOffset, final long countFieldOffset,
			final TaintData[] d) {
		if (getTaintData(s, valueFieldOffset, countFieldOffset) != d) {
			BuiltInSelfTest.TAINTING.fail("Index was not saved and/or restored correctly");
		}
	}

	private static boolean writeChars(final Object s, final long valueFieldOffset, final long countFieldOffset,
			final TaintData[] taintData) {

		char[] value = (char[]) UnsafeUtils.getObject(s, valueFieldOffset);

		int idx = value.length - TAINTED_CHAR_ELEMENTS;
		// Here count is already in chars, so no shift is needed, unlike the byte store.
		if (idx < UnsafeUtils.getInt(s, countFieldOffset)) {
			// insert new char slots
			value = resizeForTaintData(value, s, valueFieldOffset);
			if (value == null) {
				return false;
			}
			idx = value.length - TAINTED_CHAR_ELEMENTS;
		}

		final int index = MAGIC_32_BIT_MASK | TaintCache.add(s, taintData);

		// For cache index 0x12345 the marked value 0xFFF12345 is stored as chars 0xFFF1 and
		// 0x2345.
		value[idx] = (char) (index >>> 16);
		value[idx + 1] = (char) (index);

		return true;
	}

	private static void clearTaintData(final Object s, final long valueFieldOffset, final long countFieldOffset) {
		final int index = getCacheIndex(s, valueFieldOffset, countFieldOffset);
		if (index >= 0) {
			final TaintCache cache = TaintCache.get(s, index);
			if (cache != null) {
				cache.clear();
			}
		}
	}

	private static char[] resizeForTaintData(final char[] value, final Object o, final long offset) {
		final int oldSize = value.length;
		// Grows by the old length, capped at 512, plus two tail chars: 16 gives 34. A non-positive
		// size means overflow, and null makes the caller skip the write.
		final int newSize = oldSize + Math.min(oldSize, 512) + TAINTED_CHAR_ELEMENTS;
		if (newSize > 0) {
			final char[] newValue = Arrays.copyOf(value, newSize);
			// The larger copy replaces the builder's value field, so later tail reads and writes
			// use it.
			UnsafeUtils.putObject(o, offset, newValue);
			return newValue;
		}
		return null;
	}

	@Override
	final void setTaintData(final StringBuilder sb, final TaintData[] taintData) {
		setTaintData(sb, StringInternals.STRING_BUILDER_VALUE_OFFSET, StringInternals.STRING_BUILDER_COUNT_OFFSET, taintData);
	}

	@Override
	final void setTaintData(final StringBuffer sb, final TaintData[] taintData) {
		setTaintData(sb, StringInternals.STRING_BUFFER_VALUE_OFFSET, StringInternals.STRING_BUFFER_COUNT_OFFSET, taintData);
	}

	private static int getCacheIndex(final Object s, final long valueFieldOffset, final long countFieldOffset) {
		final char[] value = (char[]) UnsafeUtils.getObject(s, valueFieldOffset);

		int idx;
		char c;
		if (((idx = value.length - TAINTED_CHAR_ELEMENTS) >= UnsafeUtils.getInt(s, countFieldOffset))
				&& (((c = value[idx]) & MAGIC_16_BIT_MASK) == MAGIC_16_BIT_MASK)) {

			// With chars 0xFFF1 and 0x2345: 0xFFF1 masked leaves 0x1, shifted to 0x10000, plus
			// 0x2345 gives 0x12345.
			return (((c & MAGIC_16_BIT_MASK_INVERSE) << 16) + (value[idx + 1]));
		}
		return -1;
	}

	@Override
	final TaintData[] getTaintData(final StringBuilder sb) {
		return getTaintData(sb, StringInternals.STRING_BUILDER_VALUE_OFFSET, StringInternals.STRING_BUILDER_COUNT_OFFSET);
	}

	@Override
	final TaintData[] getTaintData(final StringBuffer sb) {
		return getTaintData(sb, StringInternals.STRING_BUFFER_VALUE_OFFSET, StringInternals.STRING_BUFFER_COUNT_OFFSET);
	}

	private static TaintData[] getTaintData(final Object s, final long valueFieldOffset, final long countFieldOffset) {
		final int index = getCacheIndex(s, valueFieldOffset, countFieldOffset);
		if (index >= 0) {
			final TaintCache cache = TaintCache.get(s, index);
			if (cache != null) {
				return cache.metadata;
			}
		}

		return null;
	}
}
