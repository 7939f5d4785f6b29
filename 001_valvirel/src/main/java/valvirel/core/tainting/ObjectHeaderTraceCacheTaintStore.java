/*
 * Implements the TaintStore operations by forwarding each String, StringBuilder, StringBuffer,
 * byte[] and char[] query or update to the static methods of ObjectHeaderTraceCache, passing the
 * same object along and keeping no state of its own. All taint data read through this store
 * therefore comes from that cache. The String hash code is left untouched, and the deprecated flag
 * on String writes has no effect.
 */
package valvirel.core.tainting;

import valvirel.core.tainting.hashcode.ObjectHeaderTraceCache;

/**
 * A {@link TaintStore} that stores the taint data in an
 * {@link ObjectHeaderTraceCache}
 */
final class ObjectHeaderTraceCacheTaintStore extends TaintStore {

	/**
	 * Reports the primitive-array capability set, which matches the byte[] and char[] overrides
	 * this store provides.
	 */
	private static final TaintCapabilities CAPABILITIES = TaintCapabilities.withAbilityToTaintPrimitiveArrays();

	@Override
	TaintCapabilities getTaintCapabilities() {
		return CAPABILITIES;
	}

	@Override
	final boolean isStringHashcodeTainted() {
		// Returns false, and together with the pass-through hashCode below this means taint never
		// changes a String's hash.
		return false;
	}

	@Override
	final int hashCode(final String s, final int hash) {
		// Returns the caller's hash unchanged without consulting s. Example: hashCode(s, 42)
		// returns 42.
		return hash;
	}

	@Override
	final boolean isTainted(final String s) {
		return ObjectHeaderTraceCache.isTainted(s);
	}

	@Override
	final boolean isTainted(final StringBuilder s) {
		return ObjectHeaderTraceCache.isTainted(s);
	}

	@Override
	final boolean isTainted(final StringBuffer s) {
		return ObjectHeaderTraceCache.isTainted(s);
	}

	@Override
	final void setTaintData(final String s, final TaintData[] taintData, final boolean isDeprecated) {
		// isDeprecated is ignored, so deprecated and normal writes both reach the same cache call.
		ObjectHeaderTraceCache.setTaintData(s, taintData);
	}

	@Override
	final void setTaintData(final StringBuilder s, final TaintData[] taintData) {
		ObjectHeaderTraceCache.setTaintData(s, taintData);
	}

	@Override
	final void setTaintData(final StringBuffer s, final TaintData[] taintData) {
		ObjectHeaderTraceCache.setTaintData(s, taintData);
	}

	@Override
	final TaintData[] getTaintData(final String s) {
		// Whatever the cache returns is handed back as is, including null.
		return ObjectHeaderTraceCache.getTaintData(s);
	}

	@Override
	final TaintData[] getTaintData(final StringBuilder s) {
		return ObjectHeaderTraceCache.getTaintData(s);
	}

	@Override
	final TaintData[] getTaintData(final StringBuffer s) {
		return ObjectHeaderTraceCache.getTaintData(s);
	}

	@Override
	final boolean isTainted(final byte[] b) {
		return ObjectHeaderTraceCache.isTainted(b);
	}

	@Override
	final TaintData[] getTaintData(final byte[] b) {
		return ObjectHeaderTraceCache.getTaintData(b);
	}

	@Override
	final void setTaintData(final byte[] b, final TaintData[] taintData) {
		ObjectHeaderTraceCache.setTaintData(b, taintData);
	}

	@Override
	void updateTaintData(final byte[] b, final int index, final TaintData[] srcTaintData, final int srcOffset, final int size) {
		// No range checks are made here; index, srcOffset and size reach the cache unchanged.
		ObjectHeaderTraceCache.updateTaintData(b, index, srcTaintData, srcOffset, size);
	}

	@Override
	final boolean isTainted(final char[] c) {
		return ObjectHeaderTraceCache.isTainted(c);
	}

	@Override
	final TaintData[] getTaintData(final char[] c) {
		return ObjectHeaderTraceCache.getTaintData(c);
	}

	@Override
	final void setTaintData(final char[] c, final TaintData[] taintData) {
		ObjectHeaderTraceCache.setTaintData(c, taintData);
	}

	@Override
	void updateTaintData(final char[] c, final int index, final TaintData[] srcTaintData, final int srcOffset, final int size) {
		ObjectHeaderTraceCache.updateTaintData(c, index, srcTaintData, srcOffset, size);
	}
}
