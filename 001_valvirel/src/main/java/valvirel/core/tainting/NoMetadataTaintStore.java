/*
 * For Strings, the TaintCache index is kept in the hash field, marked by its top 12 bits being all
 * ones, and the real hash moves into the cache entry. hashCode returns the real hash from that
 * entry, or recomputes it and writes it back when no entry is found. Clearing always restores the
 * computed hash. Byte and char arrays carry no taint here: queries report untainted and updates do
 * nothing. Subclasses add builder storage on top of these shared helpers and masks.
 */
package valvirel.core.tainting;

import valvirel.core.utils.StringInternals;
import valvirel.core.utils.UnsafeUtils;

/**
 * Base class for a {@link TaintStore} implementation, which needs no extra storage per strings.
 *
 * Indices for the {@link TaintCache} are saved in the String's hashcode field, marked with the magical bit
 * combination. The real hashcode of a tainted string is kept in its {@link TaintCache} entry and returned from
 * {@link #hashCode(String, int)}. Clearing the metadata of a string writes its regular hashcode back.
 */
abstract class NoMetadataTaintStore extends TaintStore {

	private static final TaintCapabilities CAPABILITIES = TaintCapabilities.withRequirementForCapacityExpansion();

	/**
	 * Twelve one bits, 0xFFF, shifted into place by the masks below.
	 */
	private static final int MAGIC_NUMBER = Integer.parseInt("111111111111", 2);

	/**
	 * 0xFFF00000: the top 12 bits mark an index, and the low 20 bits carry it.
	 */
	static final int MAGIC_32_BIT_MASK = MAGIC_NUMBER << 20;
	private static final int MAGIC_32_BIT_MASK_INVERSE = ~MAGIC_32_BIT_MASK;

	/**
	 * 0xFFF0: the same 12 bits as they appear in the high 16-bit half of a marked int.
	 */
	static final int MAGIC_16_BIT_MASK = MAGIC_NUMBER << 4;
	static final int MAGIC_16_BIT_MASK_INVERSE = ~MAGIC_16_BIT_MASK;

	/**
	 * 0xFF: the first byte of a marked int, used by the byte store.
	 */
	static final int MAGIC_8_BIT_MASK = MAGIC_NUMBER >> 4;

	/**
	 * Returns the low 20 bits of the hash field when its top 12 bits are all set, otherwise -1.
	 */
	private static int getCacheIndex(final String s) {
		final int full = UnsafeUtils.getInt(s, StringInternals.STRING_HASH_OFFSET);

		if ((full & MAGIC_32_BIT_MASK) != MAGIC_32_BIT_MASK) {
			return -1;
		}

		return full & MAGIC_32_BIT_MASK_INVERSE;
	}

	@Override
	TaintCapabilities getTaintCapabilities() {
		return CAPABILITIES;
	}

	@Override
	final boolean isStringHashcodeTainted() {
		return true;
	}

	@Override
	final int hashCode(final String s, final int hash) {
		// The marker bits are masked off, so the remaining value is the cache index.
		final TaintCache cache = TaintCache.get(s, hash & MAGIC_32_BIT_MASK_INVERSE);
		if (cache != null) {
			return cache.getHashCode();
		} else {
			return resetHashCode(s, hash);
		}
	}

	/**
	 * When no entry is found, the real hash is recomputed and written back only if it differs from
	 * the current field, so the stale marker does not stay in the field.
	 */
	private static int resetHashCode(final String s, final int hash) {
		final int hashCode = TaintTrampolineImpl.computeHashCode(s);
		if (hashCode != hash) {
			writeHashCode(s, hashCode, true);
		}
		return hashCode;
	}

	@Override
	final boolean isTainted(final String s) {
		final int index = getCacheIndex(s);
		if (index < 0) {
			return false;
		}
		return TaintCache.get(s, index) != null;
	}

	/**
	 * A volatile write replaces the field unconditionally. The CAS path writes only while the
	 * field is still 0, so an existing hash is kept.
	 */
	static void writeHashCode(final String s, final int hashCode, final boolean isVolatile) {
		if (isVolatile) {
			UnsafeUtils.putIntVolatile(s, StringInternals.STRING_HASH_OFFSET, hashCode);
		} else {
			UnsafeUtils.compareAndSwapInt(s, StringInternals.STRING_HASH_OFFSET, 0, hashCode);
		}
	}

	static void clearTaintData(final String s) {
		final int index = getCacheIndex(s);
		if (index >= 0) {
			final TaintCache cache = TaintCache.get(s, index);
			if (cache != null) {
				cache.clear();
			}
		}
		// The computed hash is written even when no index was found, so the field always ends
		// holding the real hash.
		writeHashCode(s, TaintTrampolineImpl.computeHashCode(s), true);
	}

	@Override
	final TaintData[] getTaintData(final String s) {
		final int index = getCacheIndex(s);
		if (index >= 0) {
			final TaintCache cache = TaintCache.get(s, index);
			if (cache != null) {
				return cache.metadata;
			}
		}

		return null;
	}

	/**
	 * Arrays are never tracked by this store: queries report no taint, and the setters below do
	 * nothing.
	 */
	@Override
	final boolean isTainted(final byte[] bytes) {
		return false;
	}

	@Override
	final TaintData[] getTaintData(final byte[] bytes) {
		return null;
	}

	@Override
	final void setTaintData(final byte[] bytes, final TaintData[] taintData) {
	}

	@Override
	final void updateTaintData(final byte[] bytes, final int offset, final TaintData[] taintData, final int srcOffset,
			final int srcLength) {
	}

	@Override
	final boolean isTainted(final char[] chars) {
		return false;
	}

	@Override
	final TaintData[] getTaintData(final char[] chars) {
		return null;
	}

	@Override
	final void setTaintData(final char[] chars, final TaintData[] taintData) {
	}

	@Override
	final void updateTaintData(final char[] chars, final int offset, final TaintData[] taintData, final int srcOffset,
			final int srcLength) {
	}
}
