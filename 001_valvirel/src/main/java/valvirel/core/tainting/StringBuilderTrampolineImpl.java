/*
 * Keeps per-character taint arrays in step with every mutating or copying StringBuilder operation
 * this trampoline intercepts. Each method reads the current taint of the receiver, and of the
 * argument when it has any, from TaintingService. If neither has any, it simply forwards the call.
 * Otherwise it records the old length, optionally hands the argument to the capacity caller, runs
 * the real StringBuilder call, and then asks TaintDataOperations whether a new array is needed (a
 * requiresX check) before building it (the matching X call). The new array is stored through
 * updateTaintData together with the array read before the call. Reversal is the exception: it
 * rewrites the builder's internal value array through StringInternals and swaps taint entries in
 * the same loop.
 */
package valvirel.core.tainting;

import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.trampolines.StringBuilderTrampoline;
import valvirel.core.utils.CharacterUtils;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.StringInternals;

/**
 * Trampoline implementation that does the real work for the StringBuilder hooks. Results always
 * come from the actual StringBuilder methods; this class only adds the taint bookkeeping around
 * them.
 */
public final class StringBuilderTrampolineImpl extends StringBuilderTrampoline {
	/**
	 * Source and sink of the taint arrays attached to builders, strings, buffers and char arrays.
	 */
	private final TaintingService taintingService;
	/**
	 * Decides whether an edit changes the taint layout and computes the new array; every requiresX
	 * call is paired with its X call.
	 */
	private final TaintDataOperations taintDataOps;
	/**
	 * Null when the capabilities do not use capacity expansion, so every call site checks it
	 * before use.
	 */
	private final EnsureCapacityCaller ensureCapacityCaller;
	/**
	 * Read once in the constructor; getCharsImpl uses it to skip taint copying into char[]
	 * targets.
	 */
	private final boolean canTaintPrimitiveArrays;

	/**
	 * Picks the capacity caller that matches how this JVM stores builder contents, using the field
	 * offsets exposed by StringInternals.
	 */
	public StringBuilderTrampolineImpl(
		final TaintingService taintingService,
		final TaintDataOperations taintDataOps
	) {
		this.taintingService = taintingService;
		this.taintDataOps = taintDataOps;
		this.canTaintPrimitiveArrays = taintingService.getTaintCapabilities().canTaintPrimitiveArrays();
		// Three cases: no capacity expansion gives no caller; char-coded strings need only the
		// value and count offsets; byte-coded strings also need the coder offset.
		if (!taintingService.getTaintCapabilities().usesCapacityExpansion()) {
			this.ensureCapacityCaller = null;
		} else if (StringInternals.CHAR_CODED_STRING) {
			this.ensureCapacityCaller = new CharEnsureCapacityCaller(
				StringInternals.STRING_BUILDER_VALUE_OFFSET,
				StringInternals.STRING_BUILDER_COUNT_OFFSET
			);
		} else {
			this.ensureCapacityCaller = new ByteEnsureCapacityCaller(
				StringInternals.STRING_BUILDER_VALUE_OFFSET,
				StringInternals.STRING_BUILDER_COUNT_OFFSET,
				StringInternals.STRING_BUILDER_CODER_OFFSET
			);
		}

		//noinspection ConstantValue
		if (this.impl instanceof TestStringBuilderTrampolineImpl) {
			((TestStringBuilderTrampolineImpl) this.impl).setImpl(this);
		}
	}

	/**
	 * Template for the reference-typed appends below. The taint of both sides is fetched before
	 * the append, because the post step needs the builder's pre-append array and old length.
	 */
	@Override
	protected StringBuilder append_StringImpl(final StringBuilder x, final String y) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		final TaintData[] appendTaintData = taintingService.getTaintData(y);
		// If neither side has taint, no array needs creating, so the plain append is returned
		// unchanged.
		if (originalTaintData == null && appendTaintData == null) {
			return x.append(y);
		}
		// Must be read before the append. postAppend gets the number of added characters from the
		// gap between this value and the new length.
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(y, x);
		}
		x.append(y);
		// Offset 0 means the appended taint is read from its first entry.
		postAppend(x, originalTaintData, oldLength, appendTaintData, 0);
		return x;
	}

	@Override
	protected StringBuilder append_StringBufferImpl(final StringBuilder x, final StringBuffer y) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		final TaintData[] appendTaintData = taintingService.getTaintData(y);
		if (originalTaintData == null && appendTaintData == null) {
			return x.append(y);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(y, x);
		}
		x.append(y);
		postAppend(x, originalTaintData, oldLength, appendTaintData, 0);
		return x;
	}

	/**
	 * A CharSequence's taint is found by its exact class through getCharSequenceTaintData; any
	 * other implementation counts as untainted.
	 */
	@Override
	protected StringBuilder append_CharSequenceImpl(final StringBuilder x, final CharSequence y) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		final TaintData[] appendTaintData = getCharSequenceTaintData(y);
		if (originalTaintData == null && appendTaintData == null) {
			return x.append(y);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(y, x);
		}
		x.append(y);
		postAppend(x, originalTaintData, oldLength, appendTaintData, 0);
		return x;
	}

	@Override
	protected StringBuilder append_StringBuilderImpl(final StringBuilder x, final StringBuilder y) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		final TaintData[] appendTaintData = taintingService.getTaintData(y);
		if (originalTaintData == null && appendTaintData == null) {
			return x.append(y);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(y, x);
		}
		x.append(y);
		postAppend(x, originalTaintData, oldLength, appendTaintData, 0);
		return x;
	}

	/**
	 * Range variant: s is passed as the offset into the source taint. For example, appending chars
	 * 3..7 of a tainted string maps source entries 3 to 6 onto the four new positions.
	 */
	@Override
	protected StringBuilder append_CharSequenceImpl(final StringBuilder x, final CharSequence y, final int s, final int e) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		final TaintData[] appendTaintData = getCharSequenceTaintData(y);
		if (originalTaintData == null && appendTaintData == null) {
			return x.append(y, s, e);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(y, s, e, x);
		}
		x.append(y, s, e);
		postAppend(x, originalTaintData, oldLength, appendTaintData, s);
		return x;
	}

	@Override
	public StringBuilder append_StringImpl(final StringBuilder x, final String y, final int s, final int e) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		final TaintData[] appendTaintData = taintingService.getTaintData(y);
		if (originalTaintData == null && appendTaintData == null) {
			return x.append(y, s, e);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(y, s, e, x);
		}
		x.append(y, s, e);
		postAppend(x, originalTaintData, oldLength, appendTaintData, s);
		return x;
	}

	@Override
	public StringBuilder append_StringBuilderImpl(final StringBuilder x, final StringBuilder y, final int s, final int e) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		final TaintData[] appendTaintData = taintingService.getTaintData(y);
		if (originalTaintData == null && appendTaintData == null) {
			return x.append(y, s, e);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(y, s, e, x);
		}
		x.append(y, s, e);
		postAppend(x, originalTaintData, oldLength, appendTaintData, s);
		return x;
	}

	@Override
	protected StringBuilder append_charArrayImpl(final StringBuilder x, final char[] y) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		final TaintData[] appendTaintData = taintingService.getTaintData(y);
		if (originalTaintData == null && appendTaintData == null) {
			return x.append(y);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(y, x);
		}
		x.append(y);
		postAppend(x, originalTaintData, oldLength, appendTaintData, 0);
		return x;
	}

	/**
	 * For char arrays the range is (off, len) rather than (start, end), so off is the taint offset
	 * and len is the count of added chars.
	 */
	@Override
	protected StringBuilder append_charArrayImpl(final StringBuilder x, final char[] y, final int off, final int len) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		final TaintData[] appendTaintData = taintingService.getTaintData(y);
		if (originalTaintData == null && appendTaintData == null) {
			return x.append(y, off, len);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(y, off, len, x);
		}
		x.append(y, off, len);
		postAppend(x, originalTaintData, oldLength, appendTaintData, off);
		return x;
	}

	/**
	 * Primitive appends bring no taint of their own, so only the receiver's taint decides between
	 * the fast path and the bookkeeping path.
	 */
	@Override
	protected StringBuilder append_booleanImpl(final StringBuilder x, final boolean y) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		if (originalTaintData == null) {
			return x.append(y);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(y, x);
		}
		x.append(y);
		// Widens the existing array to the new length without copying any source taint into the
		// new tail.
		postGrowAtEnd(x, originalTaintData, oldLength);
		return x;
	}

	@Override
	public StringBuilder append_charImpl(final StringBuilder x, final char y) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		if (originalTaintData == null) {
			return x.append(y);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(y, x);
		}
		x.append(y);
		postGrowAtEnd(x, originalTaintData, oldLength);
		return x;
	}

	@Override
	protected StringBuilder append_intImpl(final StringBuilder x, final int y) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		if (originalTaintData == null) {
			return x.append(y);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(y, x);
		}
		x.append(y);
		postGrowAtEnd(x, originalTaintData, oldLength);
		return x;
	}

	@Override
	protected StringBuilder append_longImpl(final StringBuilder x, final long y) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		if (originalTaintData == null) {
			return x.append(y);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(y, x);
		}
		x.append(y);
		postGrowAtEnd(x, originalTaintData, oldLength);
		return x;
	}

	@Override
	protected StringBuilder append_floatImpl(final StringBuilder x, final float y) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		if (originalTaintData == null) {
			return x.append(y);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(y, x);
		}
		x.append(y);
		postGrowAtEnd(x, originalTaintData, oldLength);
		return x;
	}

	@Override
	protected StringBuilder append_doubleImpl(final StringBuilder x, final double y) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		if (originalTaintData == null) {
			return x.append(y);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(y, x);
		}
		x.append(y);
		postGrowAtEnd(x, originalTaintData, oldLength);
		return x;
	}

	/**
	 * A supplementary code point adds two chars and a BMP one adds one; postGrowAtEnd works from
	 * the measured length difference, so both cases are covered.
	 */
	@Override
	protected StringBuilder appendCodePointImpl(final StringBuilder x, final int y) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		if (originalTaintData == null) {
			return x.appendCodePoint(y);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(y, x);
		}
		x.appendCodePoint(y);
		postGrowAtEnd(x, originalTaintData, oldLength);
		return x;
	}

	/**
	 * There is no fast path here. postDelete reads the taint after the delete and compares the old
	 * and new lengths.
	 */
	@Override
	protected StringBuilder deleteImpl(final StringBuilder x, final int s, final int e) {
		final int oldLength = x.length();
		x.delete(s, e);
		postDelete(x, oldLength, s);
		return x;
	}

	/**
	 * The single index i acts as the start of a one-char deletion range.
	 */
	@Override
	protected StringBuilder deleteCharAtImpl(final StringBuilder x, final int i) {
		final int oldLength = x.length();
		x.deleteCharAt(i);
		postDelete(x, oldLength, i);
		return x;
	}

	/**
	 * The capacity caller gets only the replacement string, because the size of the removed range
	 * is known only after the call.
	 */
	@Override
	protected StringBuilder replace_StringImpl(final StringBuilder x, final int s, final int e, final String str) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		final TaintData[] replaceTaintData = taintingService.getTaintData(str);
		if (originalTaintData == null && replaceTaintData == null) {
			return x.replace(s, e, str);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(str, x);
		}
		x.replace(s, e, str);
		final int newLength = x.length();
		// Offset 0 takes the replacement's taint from its start; the builder's capacity after the
		// call is passed too.
		if (taintDataOps.requiresReplace(originalTaintData, newLength, replaceTaintData)) {
			taintingService.updateTaintData(x, originalTaintData, taintDataOps.replace(originalTaintData, oldLength, newLength, s, e, replaceTaintData, 0, x.capacity()));
		}
		return x;
	}

	/**
	 * The insert index i and the source offset off are separate. i places the new chars in the
	 * builder, and off picks where reading starts in the array's taint.
	 */
	@Override
	protected StringBuilder insert_charArrayImpl(final StringBuilder x, final int i, final char[] c, final int off, final int len) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		final TaintData[] insertTaintData = taintingService.getTaintData(c);
		if (originalTaintData == null && insertTaintData == null) {
			return x.insert(i, c, off, len);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(c, off, len, x);
		}
		x.insert(i, c, off, len);
		postInsert(x, originalTaintData, oldLength, i, insertTaintData, off);
		return x;
	}

	/**
	 * Whole-sequence insert: source taint is read from index 0.
	 */
	@Override
	protected StringBuilder insert_CharSequenceImpl(final StringBuilder x, final int i, final CharSequence s) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		final TaintData[] insertTaintData = getCharSequenceTaintData(s);
		if (originalTaintData == null && insertTaintData == null) {
			return x.insert(i, s);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(s, x);
		}
		x.insert(i, s);
		postInsert(x, originalTaintData, oldLength, i, insertTaintData, 0);
		return x;
	}

	@Override
	protected StringBuilder insert_StringImpl(final StringBuilder x, final int i, final String s) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		final TaintData[] insertTaintData = taintingService.getTaintData(s);
		if (originalTaintData == null && insertTaintData == null) {
			return x.insert(i, s);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(s, x);
		}
		x.insert(i, s);
		postInsert(x, originalTaintData, oldLength, i, insertTaintData, 0);
		return x;
	}

	@Override
	protected StringBuilder insert_charArrayImpl(final StringBuilder x, final int i, final char[] c) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		final TaintData[] insertTaintData = taintingService.getTaintData(c);
		if (originalTaintData == null && insertTaintData == null) {
			return x.insert(i, c);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(c, x);
		}
		x.insert(i, c);
		postInsert(x, originalTaintData, oldLength, i, insertTaintData, 0);
		return x;
	}

	@Override
	protected StringBuilder insert_CharSequenceImpl(final StringBuilder x, final int i, final CharSequence s, final int start, final int end) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		final TaintData[] insertTaintData = getCharSequenceTaintData(s);
		if (originalTaintData == null && insertTaintData == null) {
			return x.insert(i, s, start, end);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(s, start, end, x);
		}
		x.insert(i, s, start, end);
		postInsert(x, originalTaintData, oldLength, i, insertTaintData, start);
		return x;
	}

	/**
	 * Primitive inserts only need the receiver's taint opened up at index i to fit the new
	 * untainted chars.
	 */
	@Override
	protected StringBuilder insert_booleanImpl(final StringBuilder x, final int i, final boolean z) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		if (originalTaintData == null) {
			return x.insert(i, z);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(z, x);
		}
		x.insert(i, z);
		postGrowAt(x, originalTaintData, oldLength, i);
		return x;
	}

	@Override
	protected StringBuilder insert_charImpl(final StringBuilder x, final int i, final char c) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		if (originalTaintData == null) {
			return x.insert(i, c);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(c, x);
		}
		x.insert(i, c);
		postGrowAt(x, originalTaintData, oldLength, i);
		return x;
	}

	@Override
	protected StringBuilder insert_intImpl(final StringBuilder x, final int i, final int j) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		if (originalTaintData == null) {
			return x.insert(i, j);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(j, x);
		}
		x.insert(i, j);
		postGrowAt(x, originalTaintData, oldLength, i);
		return x;
	}

	@Override
	protected StringBuilder insert_longImpl(final StringBuilder x, final int i, final long j) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		if (originalTaintData == null) {
			return x.insert(i, j);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(j, x);
		}
		x.insert(i, j);
		postGrowAt(x, originalTaintData, oldLength, i);
		return x;
	}

	@Override
	protected StringBuilder insert_floatImpl(final StringBuilder x, final int i, final float v) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		if (originalTaintData == null) {
			return x.insert(i, v);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(v, x);
		}
		x.insert(i, v);
		postGrowAt(x, originalTaintData, oldLength, i);
		return x;
	}

	@Override
	protected StringBuilder insert_doubleImpl(final StringBuilder x, final int i, final double v) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		if (originalTaintData == null) {
			return x.insert(i, v);
		}
		final int oldLength = x.length();
		if (ensureCapacityCaller != null) {
			ensureCapacityCaller.ensureCapacity(v, x);
		}
		x.insert(i, v);
		postGrowAt(x, originalTaintData, oldLength, i);
		return x;
	}

	/**
	 * The repeat methods are reached through a MethodAccess built from a JVM method descriptor,
	 * not by a direct call.
	 */
	static final MethodAccess<StringBuilder> stringBuilderRepeat = new MethodAccess<>("java/lang/StringBuilder.repeat(Ljava/lang/CharSequence;I)Ljava/lang/StringBuilder;");

	@Override
	protected StringBuilder repeatImpl(final StringBuilder thisPtr, final CharSequence cs, final int count) {
		final int oldLength = thisPtr.length();
		final int charSequenceLength;
		final TaintData[] charSequenceTaintData;
		// StringBuilder.repeat treats a null sequence as the four characters "null", so the length
		// used is 4 and there is no source taint.
		if (cs == null) {
			charSequenceLength = "null".length();
			charSequenceTaintData = null;
		} else {
			charSequenceLength = cs.length();
			charSequenceTaintData = TaintDataUtils.getCharSequenceTaintData(taintingService, cs);
		}

		// Negative counts are clamped to 0, and the product is taken in long and capped. For
		// example, count 1_000_000_000 with a 4-char sequence gives 4_000_000_000, which is
		// clamped to Integer.MAX_VALUE.
		if (ensureCapacityCaller != null) {
			// minOf(Integer.MAX_VALUE, length * max(count, 0)) will be long for 32 bit
			final int estimatedLength = (int) Math.min(Integer.MAX_VALUE, (long) Math.max(0, count) * charSequenceLength);
			ensureCapacityCaller.ensureCapacity(thisPtr, estimatedLength);
		}
		final StringBuilder result = stringBuilderRepeat.invoke(thisPtr, cs, count);

		final TaintData[] taintData = taintingService.getTaintData(result);
		if (taintDataOps.requiresBuilderRepeat(oldLength, taintData, charSequenceLength, charSequenceTaintData, count)) {
			final TaintData[] newTaintData = taintDataOps.builderRepeat(oldLength, taintData, charSequenceLength, charSequenceTaintData, count);
			taintingService.updateTaintData(result, taintData, newTaintData);
		}
		return result;
	}

	static final MethodAccess<StringBuilder> stringBuilderRepeatC = new MethodAccess<>("java/lang/StringBuilder.repeat(CI)Ljava/lang/StringBuilder;");

	@Override
	protected StringBuilder repeatImpl(final StringBuilder thisPtr, final char c, final int count) {
		final int oldLength = thisPtr.length();
		if (ensureCapacityCaller != null) {
			final int estimatedLength = Math.max(0, count);
			ensureCapacityCaller.ensureCapacity(thisPtr, estimatedLength);
		}
		final StringBuilder result = stringBuilderRepeatC.invoke(thisPtr, c, count);

		final TaintData[] taintData = taintingService.getTaintData(result);
		if (taintDataOps.requiresBuilderRepeat(oldLength, taintData, 1, null, count)) {
			final TaintData[] newTaintData = taintDataOps.builderRepeat(oldLength, taintData, 1, null, count);
			taintingService.updateTaintData(result, taintData, newTaintData);
		}
		return result;
	}

	static final MethodAccess<StringBuilder> stringBuilderRepeatI = new MethodAccess<>("java/lang/StringBuilder.repeat(II)Ljava/lang/StringBuilder;");

	@Override
	protected StringBuilder repeatImpl(final StringBuilder thisPtr, final int codePoint, final int count) {
		final int oldLength = thisPtr.length();
		// Code points above the BMP are stored as a surrogate pair. For example, 0x1F600 repeated
		// 3 times adds 6 chars, while 'A' adds 3.
		final int charSequenceLength = CharacterUtils.isBmpCodePoint(codePoint) ? 1 : 2;

		if (ensureCapacityCaller != null) {
			// minOf(Integer.MAX_VALUE, length * max(count, 0)) will be long for 32 bit
			final int estimatedLength = (int) Math.min(Integer.MAX_VALUE, (long) Math.max(0, count) * charSequenceLength);
			ensureCapacityCaller.ensureCapacity(thisPtr, estimatedLength);
		}
		final StringBuilder result = stringBuilderRepeatI.invoke(thisPtr, codePoint, count);

		final TaintData[] taintData = taintingService.getTaintData(result);
		if (taintDataOps.requiresBuilderRepeat(oldLength, taintData, charSequenceLength, null, count)) {
			final TaintData[] newTaintData = taintDataOps.builderRepeat(oldLength, taintData, charSequenceLength, null, count);
			taintingService.updateTaintData(result, taintData, newTaintData);
		}
		return result;
	}

	@Override
	protected StringBuilder reverseImpl(final StringBuilder x) {
		TaintData[] taintData = taintingService.getTaintData(x);
		if (taintData == null) {
			return x.reverse();
		}
		// When requiresCloneForReverse says so, a fresh copy is installed first, and that copy is
		// the one the helpers mutate.
		if (taintDataOps.requiresCloneForReverse(taintData)) {
			final TaintData[] newTaintData = taintDataOps.cloneForReverse(taintData);
			taintingService.updateTaintData(x, taintData, newTaintData);
			taintData = newTaintData;
		}

		// Picks the helper that matches the backing array: char[] storage, or byte[] in Latin-1 or
		// UTF-16 coding.
		if (StringInternals.CHAR_CODED_STRING) {
			return reverseImplChar(x, taintData);
		} else if (StringInternals.isLatin1Coded(x)) {
			return reverseImplLatin1(x, taintData);
		} else {
			return reverseImplUtf16(x, taintData);
		}
	}

	/**
	 * Swaps chars and taint entries symmetrically around the middle, then turns reversed surrogate
	 * pairs back into high-low order. The taint array is assumed to be at least len long.
	 */
	private static StringBuilder reverseImplUtf16(final StringBuilder x, final TaintData[] taintData) {
		final int len = StringInternals.getCount(x);
		final byte[] val = StringInternals.getByteValue(x);
		boolean hasSurrogates = false;
		// The start index is (len-2)>>1. For len 5 it visits i=1 (swapping 1 and 3) and then i=0
		// (swapping 0 and 4), leaving 2 in place. For len 0 or 1 it starts at -1 and does nothing.
		for (int i = (len - 1 - 1) >> 1; i >= 0; i--) {
			final char c1 = StringInternals.getUtf16Char(val, i);
			final char c2 = StringInternals.getUtf16Char(val, len - i - 1);
			if (!hasSurrogates) {
				hasSurrogates = Character.isSurrogate(c1) || Character.isSurrogate(c2);
			}
			StringInternals.putUtf16Char(val, i, c2);
			StringInternals.putUtf16Char(val, len - i - 1, c1);

			TaintData t = taintData[i];
			taintData[i] = taintData[len - i - 1];
			taintData[len - i - 1] = t;
		}

		// After a plain reversal, a pair reads low then high. Each such pair is swapped back, and
		// the i++ skips over its second half so it is not checked again.
		if (hasSurrogates) {
			for (int i = 0; i < len - 1; i++) {
				final char c2 = StringInternals.getUtf16Char(val, i);
				if (Character.isLowSurrogate(c2)) {
					final char c1 = StringInternals.getUtf16Char(val, i + 1);
					if (Character.isHighSurrogate(c1)) {
						StringInternals.putUtf16Char(val, i++, c1);
						StringInternals.putUtf16Char(val, i, c2);

						// The taint entries follow the char swap, so each char keeps its own
						// taint.
						TaintData t = taintData[i - 1];
						taintData[i - 1] = taintData[i];
						taintData[i] = t;
					}
				}
			}
		}
		return x;
	}

	/**
	 * Latin-1 contents cannot hold surrogates, so the single symmetric swap pass is enough.
	 */
	private static StringBuilder reverseImplLatin1(final StringBuilder x, final TaintData[] taintData) {
		final int len = StringInternals.getCount(x);
		final byte[] val = StringInternals.getByteValue(x);
		for (int i = (len - 1 - 1) >> 1; i >= 0; i--) {
			final char c = StringInternals.getLatin1Char(val, i);
			StringInternals.putLatin1Char(val, i, StringInternals.getLatin1Char(val, len - i - 1));
			StringInternals.putLatin1Char(val, len - i - 1, c);

			TaintData t = taintData[i];
			taintData[i] = taintData[len - i - 1];
			taintData[len - i - 1] = t;
		}
		return x;
	}

	/**
	 * The same two-pass algorithm as the UTF-16 helper, working directly on a char[] backing
	 * array.
	 */
	private static StringBuilder reverseImplChar(final StringBuilder x, final TaintData[] taintData) {
		final int len = StringInternals.getCount(x);
		final char[] val = StringInternals.getCharValue(x);
		boolean hasSurrogates = false;
		for (int i = (len - 1 - 1) >> 1; i >= 0; i--) {
			final char c1 = val[i];
			final char c2 = val[len - i - 1];
			if (!hasSurrogates) {
				hasSurrogates = Character.isSurrogate(c1) || Character.isSurrogate(c2);
			}
			val[i] = c2;
			val[len - i - 1] = c1;

			TaintData t = taintData[i];
			taintData[i] = taintData[len - i - 1];
			taintData[len - i - 1] = t;
		}

		if (hasSurrogates) {
			for (int i = 0; i < len - 1; i++) {
				final char c2 = val[i];
				if (Character.isLowSurrogate(c2)) {
					final char c1 = val[i + 1];
					if (Character.isHighSurrogate(c1)) {
						val[i++] = c1;
						val[i] = c2;

						TaintData t = taintData[i - 1];
						taintData[i - 1] = taintData[i];
						taintData[i] = t;
					}
				}
			}
		}
		return x;
	}

	@Override
	public String toStringImpl(final StringBuilder x) {
		final TaintData[] taintData = taintingService.getTaintData(x);
		final String result = x.toString();
		final int len = result.length();
		if (taintDataOps.requiresSlice(taintData, len)) {
			taintingService.setTaintDataDeprecated(result, taintDataOps.slice(taintData, len));
		}
		return result;
	}

	@Override
	protected String substringImpl(final StringBuilder x, final int s, final int e) {
		final TaintData[] taintData = taintingService.getTaintData(x);
		final String result = x.substring(s, e);
		if (taintDataOps.requiresSlice(taintData, s, e)) {
			taintingService.setTaintDataDeprecated(result, taintDataOps.slice(taintData, s, e));
		}
		return result;
	}

	@Override
	protected CharSequence subSequenceImpl(final StringBuilder x, final int s, final int e) {
		return substringImpl(x, s, e);
	}

	@Override
	protected String substringImpl(final StringBuilder x, final int s) {
		return substring(x, s, x.length());
	}

	@Override
	protected void setCharAtImpl(final StringBuilder x, final int i, final char c) {
		final TaintData[] taintData = taintingService.getTaintData(x);
		x.setCharAt(i, c);
		if (taintDataOps.requiresClearCharAt(taintData, i)) {
			taintingService.updateTaintData(x, taintData, taintDataOps.clearCharAt(taintData, i));
		}
	}

	@Override
	protected void setLengthImpl(final StringBuilder x, final int newLength) {
		final TaintData[] taintData = taintingService.getTaintData(x);
		if (taintData == null) {
			x.setLength(newLength);
			return;
		}
		final int oldLength = x.length();
		x.setLength(newLength);

		// Read back from the builder after the call; the growth or cut is worked out from the old
		// and new lengths plus the capacity.
		final int newRealLength = x.length();
		if (taintDataOps.requiresSetLength(taintData, oldLength, newRealLength)) {
			taintingService.updateTaintData(x, taintData, taintDataOps.setLength(taintData, oldLength, newRealLength, x.capacity()));
		}
	}

	@Override
	protected void trimToSizeImpl(final StringBuilder x) {
		final TaintData[] taintData = taintingService.getTaintData(x);
		if (taintData == null) {
			x.trimToSize();
			return;
		}
		final int oldCapacity = x.capacity();
		x.trimToSize();

		final int newCapacity = x.capacity();
		final int newLength = x.length();
		if (taintDataOps.requiresTrim(taintData, x.length(), oldCapacity, newCapacity)) {
			taintingService.updateTaintData(x, taintData, taintDataOps.trim(taintData, newLength, oldCapacity, newCapacity));
		}
	}

	@Override
	protected void getCharsImpl(final StringBuilder x, final int srcBegin, final int srcEnd, final char[] dst, final int dstBegin) {
		if (!canTaintPrimitiveArrays) {
			return;
		}

		final TaintData[] srcTaintData = taintingService.getTaintData(x);
		// srcEnd - srcBegin entries are copied. For example, srcBegin 2 and srcEnd 5 copy source
		// entries 2..4 to dst positions dstBegin..dstBegin+2.
		taintingService.updateTaintData(dst, dstBegin, srcTaintData, srcBegin, srcEnd - srcBegin);
	}

	/**
	 * Reads the builder's taint itself rather than receiving it, then shifts it using the old
	 * length, the new length and the deletion start s.
	 */
	private void postDelete(
		final StringBuilder x,
		final int oldLength,
		final int s
	) {
		final TaintData[] originalTaintData = taintingService.getTaintData(x);
		final int newLength = x.length();
		if (taintDataOps.requiresDelete(originalTaintData, oldLength, newLength)) {
			taintingService.updateTaintData(x, originalTaintData, taintDataOps.delete(originalTaintData, oldLength, newLength, s));
		}
	}

	/**
	 * Shared tail of the insert methods: opens a gap at i and fills it from insertTaintData
	 * starting at off, sized by the length growth.
	 */
	private void postInsert(final StringBuilder x, final TaintData[] originalTaintData, final int oldLength, final int i, final TaintData[] insertTaintData, final int off) {
		final int newLength = x.length();
		if (taintDataOps.requiresInsert(originalTaintData, oldLength, newLength, insertTaintData)) {
			taintingService.updateTaintData(x, originalTaintData, taintDataOps.insert(originalTaintData, oldLength, newLength, i, insertTaintData, off, x.capacity()));
		}
	}

	/**
	 * Shared tail of the primitive inserts: opens a gap at i with no source taint.
	 */
	private void postGrowAt(final StringBuilder x, final TaintData[] originalTaintData, final int oldLength, final int i) {
		final int newLength = x.length();
		if (taintDataOps.requiresGrowAt(originalTaintData, oldLength, newLength)) {
			taintingService.updateTaintData(x, originalTaintData, taintDataOps.growAt(originalTaintData, oldLength, newLength, i, x.capacity()));
		}
	}

	/**
	 * Shared tail of the reference appends: adds source taint from off after the old length, sized
	 * by the length growth.
	 */
	private void postAppend(final StringBuilder x, final TaintData[] originalTaintData, final int oldLength, final TaintData[] appendTaintData, final int off) {
		final int newLength = x.length();
		if (taintDataOps.requiresAppend(originalTaintData, oldLength, newLength, appendTaintData)) {
			taintingService.updateTaintData(x, originalTaintData, taintDataOps.append(originalTaintData, oldLength, newLength, appendTaintData, off, x.capacity()));
		}
	}

	/**
	 * Shared tail of the primitive appends: extends the array to the new length and capacity
	 * without source taint.
	 */
	private void postGrowAtEnd(final StringBuilder x, final TaintData[] originalTaintData, final int oldLength) {
		final int newLength = x.length();
		if (taintDataOps.requiresGrowAtEnd(originalTaintData, oldLength, newLength)) {
			taintingService.updateTaintData(x, originalTaintData, taintDataOps.growAtEnd(originalTaintData, oldLength, newLength, x.capacity()));
		}
	}

	/**
	 * Returns null for a null sequence or any class other than String, StringBuilder and
	 * StringBuffer.
	 */
	private TaintData[] getCharSequenceTaintData(final CharSequence cs) {
		if (cs == null) {
			return null;
		}
		final Class<? extends CharSequence> cl = cs.getClass();
		// These three classes are final, so the exact class check matches exactly the instances of
		// each type.
		if (cl == String.class) {
			return taintingService.getTaintData((String) cs);
		} else if (cl == StringBuilder.class) {
			return taintingService.getTaintData((StringBuilder) cs);
		} else if (cl == StringBuffer.class) {
			return taintingService.getTaintData((StringBuffer) cs);
		} else {
			return null;
		}
	}
}
