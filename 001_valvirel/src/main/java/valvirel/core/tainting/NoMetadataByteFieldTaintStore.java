/*
 * Taint store for builders whose value array is a byte array. It keeps the TaintCache index in the
 * last four bytes of that array, past the used count, written big-endian with the magic mask from
 * the base class. A lookup decodes those bytes only when they lie beyond the content and start
 * with the magic byte. A write grows the array first whenever the four-byte tail would overlap the
 * content. Strings use the base class's hash-field scheme instead.
 */
package valvirel.core.tainting;

import java.util.Arrays;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.StringInternals;
import valvirel.core.utils.UnsafeUtils;

/**
 * {@link TaintStore} which stores magic-marked cache indices in the trailing bytes of the value array of
 * {@link StringBuilder} or {@link StringBuffer} objects, growing the array when needed.
 */
final class NoMetadataByteFieldTaintStore extends NoMetadataTaintStore {

	/**
	 * Number of trailing bytes in the value array reserved for the magic-marked cache index.
	 */
	private static final int TAINTED_BYTE_ELEMENTS = 4;

	@Override
	final boolean isTainted(final StringBuilder sb) {
		// Each public overload only supplies the coding flag and the field offsets of its builder
		// class to the shared static helpers.
		return this.isTainted(sb, StringInternals.isUtf16Coded(sb), StringInternals.STRING_BUILDER_VALUE_OFFSET, StringInternals.STRING_BUILDER_COUNT_OFFSET);
	}

	@Override
	final boolean isTainted(final StringBuffer sb) {
		return this.isTainted(sb, StringInternals.isUtf16Coded(sb), StringInternals.STRING_BUFFER_VALUE_OFFSET, StringInternals.STRING_BUFFER_COUNT_OFFSET);
	}

	private static boolean isTainted(final Object s, final boolean isUtf16Coded, final long valueFieldOffset,
			final long countFieldOffset) {

		final int index = getCacheIndex(s, isUtf16Coded, valueFieldOffset, countFieldOffset);
		if (index < 0) {
			return false;
		}
		return TaintCache.get(s, index) != null;
	}

	@Override
	final void setTaintData(final String s, final TaintData[] taintData, final boolean isVolatile) {
		if (taintData != null) {
			// The real hash is computed before the field is overwritten, so the cache entry can
			// return it from hashCode later.
			final int index = MAGIC_32_BIT_MASK | TaintCache.addWithHashCode(s, taintData, TaintTrampolineImpl.computeHashCode(s));
			NoMetadataTaintStore.writeHashCode(s, index, isVolatile);
		} else {
			NoMetadataTaintStore.clearTaintData(s);
		}

		// In test mode, reading the taint back must return the same array instance that was just
		// stored.
		if (TaintDebugger.TEST_TAINTING) {
			this.testSetTaintData(s, taintData);
		}
	}

	private static void setTaintData(final Object s, final boolean isUtf16Coded, final long valueFieldOffset,
			final long countFieldOffset, final TaintData[] taintData) {
		if (taintData != null) {
			// If the array could not be grown, nothing was written, so the self-test is skipped
			// too.
			if (!writeChars(s, isUtf16Coded, valueFieldOffset, countFieldOffset, taintData)) {
				return;
			}
		} else {
			// Clearing empties the cache entry the tail points to. The tail bytes themselves are
			// left in place.
			clearTaintData(s, isUtf16Coded, valueFieldOffset, countFieldOffset);
		}

		if (TaintDebugger.TEST_TAINTING) {
			testSetTaintData(s, isUtf16Coded, valueFieldOffset, countFieldOffset, taintData);
		}
	}

	private void testSetTaintData(final String s, final TaintData[] d) {
		if (getTaintData(s) != d) {
			BuiltInSelfTest.TAINTING.fail("Index was not saved and/or restored correctly");
		}
	}

	private static void testSetTaintData(final Object s, final boolean isUtf16Coded, final long valueFieldOffset,
			final long countFieldOffset, final TaintData[] d) {
		if (getTaintData(s, isUtf16Coded, valueFieldOffset, countFieldOffset) != d) {
			BuiltInSelfTest.TAINTING.fail("Index was not saved and/or restored correctly");
		}
	}

	private static boolean writeChars(final Object s, final boolean isUtf16Coded, final long valueFieldOffset,
			final long countFieldOffset, final TaintData[] taintData) {

		byte[] value = (byte[]) UnsafeUtils.getObject(s, valueFieldOffset);

		int idx = value.length - TAINTED_BYTE_ELEMENTS;
		// count is in chars; shifting by one for UTF-16 turns it into bytes, so it can be compared
		// with the byte index.
		final int count = UnsafeUtils.getInt(s, countFieldOffset) << (isUtf16Coded ? 1 : 0);

		// The tail starts before the end of the content, so writing there would overwrite
		// characters; the array is grown first.
		if (idx < count) {
			// insert new byte slots
			value = resizeForTaintData(value, s, valueFieldOffset);
			if (value == null) {
				return false;
			}
			idx = value.length - TAINTED_BYTE_ELEMENTS;
		}

		final int index = MAGIC_32_BIT_MASK | TaintCache.add(s, taintData);

		// Big-endian: for cache index 0x12345 the marked value 0xFFF12345 is stored as FF F1 23
		// 45.
		value[idx] = (byte) ((index >>> 24) & 0xff);
		value[idx + 1] = (byte) ((index >>> 16) & 0xff);
		value[idx + 2] = (byte) ((index >>> 8) & 0xff);
		value[idx + 3] = (byte) ((index >>> 0) & 0xff);

		return true;
	}

	private static void clearTaintData(final Object s, final boolean isUtf16Coded, final long valueFieldOffset,
			final long countFieldOffset) {
		final int index = getCacheIndex(s, isUtf16Coded, valueFieldOffset, countFieldOffset);
		if (index >= 0) {
			final TaintCache cache = TaintCache.get(s, index);
			if (cache != null) {
				cache.clear();
			}
		}
	}

	private static byte[] resizeForTaintData(final byte[] value, final Object o, final long offset) {
		final int oldSize = value.length;
		// Grows by the old size, capped at 512, plus the four tail bytes. Example: 16 gives 36,
		// and 1000 gives 1516. A non-positive result means int overflow, and null makes the caller
		// skip the write.
		final int newSize = oldSize + Math.min(oldSize, 512) + TAINTED_BYTE_ELEMENTS;
		if (newSize > 0) {
			final byte[] newValue = Arrays.copyOf(value, newSize);
			// The builder's value field is replaced with the larger copy, so later reads see the
			// room for the tail.
			UnsafeUtils.putObject(o, offset, newValue);
			return newValue;
		}
		return null;
	}

	@Override
	final void setTaintData(final StringBuilder sb, final TaintData[] taintData) {
		setTaintData(sb, StringInternals.isUtf16Coded(sb), StringInternals.STRING_BUILDER_VALUE_OFFSET,
				StringInternals.STRING_BUILDER_COUNT_OFFSET, taintData);
	}

	@Override
	final void setTaintData(final StringBuffer sb, final TaintData[] taintData) {
		setTaintData(sb, StringInternals.isUtf16Coded(sb), StringInternals.STRING_BUFFER_VALUE_OFFSET,
				StringInternals.STRING_BUFFER_COUNT_OFFSET, taintData);
	}

	private static int getCacheIndex(final Object s, final boolean isUtf16Coded, final long valueFieldOffset,
			final long countFieldOffset) {

		final byte[] value = (byte[]) UnsafeUtils.getObject(s, valueFieldOffset);
		final int count = UnsafeUtils.getInt(s, countFieldOffset) << (isUtf16Coded ? 1 : 0);

		int idx;
		byte b;
		if (((idx = value.length - TAINTED_BYTE_ELEMENTS) >= count)
				&& (((b = value[idx]) & MAGIC_8_BIT_MASK) == MAGIC_8_BIT_MASK)) {

			// Rebuilds the 20-bit index. With bytes FF F1 23 45: (0xFF<<8)+0xF1 = 0xFFF1, masked
			// to 0x1, shifted to 0x10000, plus 0x2345 gives 0x12345.
			return ((((((b & 0xff) << 8) + (value[idx + 1] & 0xff)) & MAGIC_16_BIT_MASK_INVERSE) << 16)
					+ ((value[idx + 2] & 0xff) << 8) + (value[idx + 3] & 0xff));
		}
		// -1 means there is no tail past the content, or its first byte is not 0xFF.
		return -1;
	}

	@Override
	final TaintData[] getTaintData(final StringBuilder sb) {
		return getTaintData(sb, StringInternals.isUtf16Coded(sb), StringInternals.STRING_BUILDER_VALUE_OFFSET,
				StringInternals.STRING_BUILDER_COUNT_OFFSET);
	}

	@Override
	final TaintData[] getTaintData(final StringBuffer sb) {
		return getTaintData(sb, StringInternals.isUtf16Coded(sb), StringInternals.STRING_BUFFER_VALUE_OFFSET,
				StringInternals.STRING_BUFFER_COUNT_OFFSET);
	}

	private static TaintData[] getTaintData(final Object s, final boolean isUtf16Coded, final long valueFieldOffset,
			final long countFieldOffset) {

		final int index = getCacheIndex(s, isUtf16Coded, valueFieldOffset, countFieldOffset);
		if (index >= 0) {
			final TaintCache cache = TaintCache.get(s, index);
			if (cache != null) {
				return cache.metadata;
			}
		}

		return null;
	}
}
