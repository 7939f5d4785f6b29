/*
 * Tracks per-character taint data through StringBuffer operations by wrapping each mutating or
 * reading call. Each wrapper first reads the current taint arrays of the buffer and any source,
 * then records the old length. It runs the real StringBuffer operation and then asks
 * TaintDataOperations whether the taint array must change. When it must, it builds a new array and
 * passes both the old and the new array to TaintingService.updateTaintData. When neither side has
 * taint, the plain call runs with no bookkeeping. Reverse works on the buffer's internal storage
 * directly so that each taint entry moves together with its character.
 */
package valvirel.core.tainting;

import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.trampolines.StringBufferTrampoline;
import valvirel.core.utils.CharacterUtils;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.StringInternals;

public final class StringBufferTrampolineImpl extends StringBufferTrampoline {
	/**
	 * Null when the taint capabilities do not use capacity expansion; otherwise picked once by
	 * string encoding, char-coded or byte-coded, and called before each growing mutation with the
	 * same arguments that mutation will receive.
	 */
	private final EnsureCapacityCaller ensureCapacityCaller;
	private final TaintingService taintingService;
	private final TaintDataOperations taintDataOps;
	/**
	 * Read once from the capabilities at construction; getCharsImpl does nothing when this is
	 * false.
	 */
	private final boolean canTaintPrimitiveArrays;

	public StringBufferTrampolineImpl(TaintingService taintingService, TaintDataOperations taintDataOps) {
		this.taintingService = taintingService;
		this.taintDataOps = taintDataOps;
		this.canTaintPrimitiveArrays = taintingService.getTaintCapabilities().canTaintPrimitiveArrays();
		// The byte-coded caller is also given the coder offset, because byte-coded buffers can
		// hold Latin-1 or UTF-16 content; the char-coded caller needs only the value and count
		// offsets.
		if (!taintingService.getTaintCapabilities().usesCapacityExpansion()) {
			ensureCapacityCaller = null;
		} else if (StringInternals.CHAR_CODED_STRING) {
			ensureCapacityCaller = new CharEnsureCapacityCaller(StringInternals.STRING_BUFFER_VALUE_OFFSET, StringInternals.STRING_BUFFER_COUNT_OFFSET);
		} else {
			ensureCapacityCaller = new ByteEnsureCapacityCaller(StringInternals.STRING_BUFFER_VALUE_OFFSET, StringInternals.STRING_BUFFER_COUNT_OFFSET, StringInternals.STRING_BUFFER_CODER_OFFSET);
		}
		// `impl` is inherited from StringBuffer and is used as it stands; when it is a
		// TestStringBufferTrampolineImpl, that object receives this fully built instance.
		if (impl instanceof TestStringBufferTrampolineImpl) {
			((TestStringBufferTrampolineImpl) impl).test(this);
		}
	}

	@Override
	protected StringBuffer append_StringImpl(StringBuffer self, String str) {
		TaintData[] selfDatas = taintingService.getTaintData(self);
		TaintData[] strDatas = taintingService.getTaintData(str);
		if (selfDatas != null || strDatas != null) {
			// Holding the buffer's monitor, which StringBuffer's own synchronized methods also
			// use, keeps the length read, the append and the taint update together, so another
			// thread cannot change the length in between.
			synchronized (self) {
				// The old length is where the appended characters begin; for example, "ab" plus
				// "cde" gives offset 2, and the source taint lands at positions 2 to 4.
				int offset = self.length();
				if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(str, self);
				self.append(str);
				postAppend(self, selfDatas, offset, strDatas, 0);
			}
		} else self.append(str);
		return self;
	}

	@Override
	protected StringBuffer append_StringBufferImpl(StringBuffer self, StringBuffer sb) {
		TaintData[] selfDatas = taintingService.getTaintData(self);
		TaintData[] strDatas = taintingService.getTaintData(sb);
		if (selfDatas != null || strDatas != null) {
			synchronized (self) {
				int offset = self.length();
				if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(sb, self);
				self.append(sb);
				postAppend(self, selfDatas, offset, strDatas, 0);
			}
		} else self.append(sb);
		return self;
	}

	@Override
	protected StringBuffer append_CharSequenceImpl(StringBuffer self, CharSequence s) {
		TaintData[] selfDatas = taintingService.getTaintData(self);
		// A CharSequence may be any implementation, so its taint is looked up through
		// TaintDataUtils rather than directly on the service.
		TaintData[] strDatas = TaintDataUtils.getCharSequenceTaintData(taintingService, s);
		if (selfDatas != null || strDatas != null) {
			int offset = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(s, self);
			self.append(s);
			postAppend(self, selfDatas, offset, strDatas, 0);
		} else self.append(s);
		return self;
	}

	@Override
	protected StringBuffer append_StringBuilderImpl(StringBuffer self, StringBuilder sb) {
		TaintData[] selfDatas = taintingService.getTaintData(self);
		TaintData[] sbDatas = taintingService.getTaintData(sb);
		if (selfDatas != null || sbDatas != null) {
			synchronized (self) {
				int offset = self.length();
				if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(sb, self);
				self.append(sb);
				postAppend(self, selfDatas, offset, sbDatas, 0);
			}
		} else self.append(sb);
		return self;
	}

	@Override
	protected StringBuffer append_CharSequenceImpl(StringBuffer self, CharSequence s, int start, int end) {
		TaintData[] selfDatas = taintingService.getTaintData(self);
		TaintData[] strDatas = TaintDataUtils.getCharSequenceTaintData(taintingService, s);
		if (selfDatas != null || strDatas != null) {
			int offset = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(s, start, end, self);
			self.append(s, start, end);
			// The source taint is read from index start of s, not from 0, so it lines up with the
			// first copied character.
			postAppend(self, selfDatas, offset, strDatas, start);
		} else self.append(s, start, end);
		return self;
	}

	@Override
	protected StringBuffer append_charArrayImpl(StringBuffer self, char[] str) {
		TaintData[] selfDatas = taintingService.getTaintData(self);
		TaintData[] strDatas = taintingService.getTaintData(str);
		if (selfDatas != null || strDatas != null) {
			int offset = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(str, self);
			self.append(str);
			postAppend(self, selfDatas, offset, strDatas, 0);
		} else self.append(str);
		return self;
	}

	@Override
	protected StringBuffer append_charArrayImpl(StringBuffer self, char[] str, int offset, int len) {
		TaintData[] selfDatas = taintingService.getTaintData(self);
		TaintData[] strDatas = taintingService.getTaintData(str);
		if (selfDatas != null || strDatas != null) {
			int oldLength = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(str, offset, len, self);
			self.append(str, offset, len);
			// For example, if self has length 4 and the call is append(arr, 2, 3), the taint of
			// arr[2..4] is placed at self[4..6].
			postAppend(self, selfDatas, oldLength, strDatas, offset);
		} else self.append(str, offset, len);
		return self;
	}

	@Override
	protected StringBuffer append_booleanImpl(StringBuffer self, boolean b) {
		TaintData[] datas = taintingService.getTaintData(self);
		if (datas != null) {
			int offset = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(b, self);
			self.append(b);
			// A boolean adds text with no tainted source, so only self's taint has to grow; for
			// example, appending true to length 5 gives new length 9, and positions 5 to 8 have no
			// source taint.
			postGrowAtEnd(self, datas, offset);
		} else self.append(b);
		return self;
	}

	@Override
	protected StringBuffer append_charImpl(StringBuffer self, char c) {
		TaintData[] datas = taintingService.getTaintData(self);
		if (datas != null) {
			synchronized (self) {
				int offset = self.length();
				if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(c, self);
				self.append(c);
				// The same rule as for boolean applies to a single appended char, here under the
				// buffer's monitor.
				postGrowAtEnd(self, datas, offset);
			}
		} else self.append(c);
		return self;
	}

	@Override
	protected StringBuffer append_intImpl(StringBuffer self, int i) {
		TaintData[] datas = taintingService.getTaintData(self);
		if (datas != null) {
			int offset = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(i, self);
			self.append(i);
			// The length is read again inside postGrowAtEnd, so the number of digits written never
			// has to be known beforehand; for example, 123 after length 5 gives new length 8.
			postGrowAtEnd(self, datas, offset);
		} else self.append(i);
		return self;
	}

	@Override
	protected StringBuffer append_longImpl(StringBuffer self, long l) {
		TaintData[] datas = taintingService.getTaintData(self);
		if (datas != null) {
			int offset = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(l, self);
			self.append(l);
			postGrowAtEnd(self, datas, offset);
		} else self.append(l);
		return self;
	}

	@Override
	protected StringBuffer append_floatImpl(StringBuffer self, float f) {
		TaintData[] datas = taintingService.getTaintData(self);
		if (datas != null) {
			int offset = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(f, self);
			self.append(f);
			postGrowAtEnd(self, datas, offset);
		} else self.append(f);
		return self;
	}

	@Override
	protected StringBuffer append_doubleImpl(StringBuffer self, double d) {
		TaintData[] datas = taintingService.getTaintData(self);
		if (datas != null) {
			int offset = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(d, self);
			self.append(d);
			postGrowAtEnd(self, datas, offset);
		} else self.append(d);
		return self;
	}

	@Override
	protected StringBuffer appendCodePointImpl(StringBuffer self, int codePoint) {
		TaintData[] datas = taintingService.getTaintData(self);
		if (datas != null) {
			int offset = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(codePoint, self);
			// A supplementary code point adds two chars and a BMP one adds one; postGrowAtEnd
			// reads the real new length either way.
			self.appendCodePoint(codePoint);
			postGrowAtEnd(self, datas, offset);
		} else self.appendCodePoint(codePoint);
		return self;
	}

	@Override
	protected StringBuffer deleteImpl(StringBuffer self, int start, int end) {
		int oldLength = self.length();
		// There is no untainted fast path here: postDelete reads the taint after the delete and
		// does nothing when the ops report no change is needed.
		self.delete(start, end);
		// For example, "hello".delete(1, 3) gives oldLength 5, a new length of 3 and start 1.
		postDelete(self, oldLength, start);
		return self;
	}

	@Override
	protected StringBuffer deleteCharAtImpl(StringBuffer self, int index) {
		int oldLength = self.length();
		self.deleteCharAt(index);
		postDelete(self, oldLength, index);
		return self;
	}

	@Override
	protected StringBuffer replace_StringImpl(StringBuffer self, int start, int end, String str) {
		TaintData[] selfDatas = taintingService.getTaintData(self);
		TaintData[] strDatas = taintingService.getTaintData(str);
		if (selfDatas != null || strDatas != null) {
			int oldLength = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(str, self);
			// For example, "abcdef".replace(1, 3, "XYZW") removes two chars and inserts four, so
			// oldLength is 6 and newLength is 8; the replace op uses start, end and both lengths
			// to shift the tail.
			self.replace(start, end, str);
			// The new length is read after the call because it depends on the replaced range as
			// well as on the inserted string.
			int newLength = self.length();
			if (taintDataOps.requiresReplace(selfDatas, newLength, strDatas)) {
				TaintData[] newData = taintDataOps.replace(selfDatas, oldLength, newLength, start, end, strDatas, 0, self.capacity());
				taintingService.updateTaintData(self, selfDatas, newData);
			}
		} else self.replace(start, end, str);
		return self;
	}

	@Override
	protected StringBuffer insert_charArrayImpl(StringBuffer self, int index, char[] str, int offset, int len) {
		TaintData[] selfDatas = taintingService.getTaintData(self);
		TaintData[] strDatas = taintingService.getTaintData(str);
		if (selfDatas != null || strDatas != null) {
			int oldLength = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(str, offset, len, self);
			self.insert(index, str, offset, len);
			// offset is the source start, so inserting arr[3..6] with index 2 moves the taint of
			// arr[3..6] to self[2..5] and shifts the old taint from index 2 onward right by len.
			postInsert(self, selfDatas, oldLength, index, strDatas, offset);
		} else self.insert(index, str, offset, len);
		return self;
	}

	@Override
	protected StringBuffer insert_CharSequenceImpl(StringBuffer self, int index, CharSequence s) {
		TaintData[] selfDatas = taintingService.getTaintData(self);
		TaintData[] strDatas = TaintDataUtils.getCharSequenceTaintData(taintingService, s);
		if (selfDatas != null || strDatas != null) {
			int oldLength = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(s, self);
			self.insert(index, s);
			postInsert(self, selfDatas, oldLength, index, strDatas, 0);
		} else self.insert(index, s);
		return self;
	}

	@Override
	protected StringBuffer insert_StringImpl(StringBuffer self, int index, String str) {
		TaintData[] selfDatas = taintingService.getTaintData(self);
		TaintData[] strDatas = taintingService.getTaintData(str);
		if (selfDatas != null || strDatas != null) {
			int oldLength = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(str, self);
			self.insert(index, str);
			postInsert(self, selfDatas, oldLength, index, strDatas, 0);
		} else self.insert(index, str);
		return self;
	}

	@Override
	protected StringBuffer insert_charArrayImpl(StringBuffer self, int index, char[] str) {
		TaintData[] selfDatas = taintingService.getTaintData(self);
		TaintData[] strDatas = taintingService.getTaintData(str);
		if (selfDatas != null || strDatas != null) {
			int offset = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(str, self);
			// Despite its name, offset holds the length before the insert, which postInsert
			// expects as its len argument.
			self.insert(index, str);
			postInsert(self, selfDatas, offset, index, strDatas, 0);
		} else self.insert(index, str);
		return self;
	}

	@Override
	protected StringBuffer insert_CharSequenceImpl(StringBuffer self, int index, CharSequence s, int start, int end) {
		TaintData[] selfDatas = taintingService.getTaintData(self);
		TaintData[] strDatas = TaintDataUtils.getCharSequenceTaintData(taintingService, s);
		if (selfDatas != null || strDatas != null) {
			int oldLength = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(s, start, end, self);
			self.insert(index, s, start, end);
			postInsert(self, selfDatas, oldLength, index, strDatas, start);
		} else self.insert(index, s, start, end);
		return self;
	}

	@Override
	protected StringBuffer insert_booleanImpl(StringBuffer self, int index, boolean b) {
		TaintData[] datas = taintingService.getTaintData(self);
		if (datas != null) {
			int oldLength = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(b, self);
			self.insert(index, b);
			// Inserted text from a primitive has no tainted source, so only self's taint has to
			// open a gap at index.
			postGrowAt(self, datas, oldLength, index);
		} else self.insert(index, b);
		return self;
	}

	@Override
	protected StringBuffer insert_charImpl(StringBuffer self, int index, char c) {
		TaintData[] datas = taintingService.getTaintData(self);
		if (datas != null) {
			int oldLength = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(c, self);
			self.insert(index, c);
			postGrowAt(self, datas, oldLength, index);
		} else self.insert(index, c);
		return self;
	}

	@Override
	protected StringBuffer insert_intImpl(StringBuffer self, int index, int i) {
		TaintData[] datas = taintingService.getTaintData(self);
		if (datas != null) {
			int oldLength = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(i, self);
			self.insert(index, i);
			postGrowAt(self, datas, oldLength, index);
		} else self.insert(index, i);
		return self;
	}

	@Override
	protected StringBuffer insert_longImpl(StringBuffer self, int index, long l) {
		TaintData[] datas = taintingService.getTaintData(self);
		if (datas != null) {
			int oldLength = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(l, self);
			self.insert(index, l);
			postGrowAt(self, datas, oldLength, index);
		} else self.insert(index, l);
		return self;
	}

	@Override
	protected StringBuffer insert_floatImpl(StringBuffer self, int index, float f) {
		TaintData[] datas = taintingService.getTaintData(self);
		if (datas != null) {
			int oldLength = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(f, self);
			self.insert(index, f);
			postGrowAt(self, datas, oldLength, index);
		} else self.insert(index, f);
		return self;
	}

	@Override
	protected StringBuffer insert_doubleImpl(StringBuffer self, int index, double d) {
		TaintData[] datas = taintingService.getTaintData(self);
		if (datas != null) {
			int oldLength = self.length();
			if (ensureCapacityCaller != null) ensureCapacityCaller.ensureCapacity(d, self);
			self.insert(index, d);
			postGrowAt(self, datas, oldLength, index);
		} else self.insert(index, d);
		return self;
	}


	/**
	 * Reaches StringBuffer.repeat(CharSequence, int) through a MethodAccess built from its JVM
	 * descriptor instead of a direct call.
	 */
	static final MethodAccess<StringBuffer> stringBufferRepeat = new MethodAccess<>("java/lang/StringBuffer.repeat(Ljava/lang/CharSequence;I)Ljava/lang/StringBuffer;");
	@Override
	protected StringBuffer repeatImpl(StringBuffer self, CharSequence cs, int count) {
		int oldLength = self.length();
		int csLength;
		TaintData[] csDatas;
		if (cs == null) {
			// A null sequence is counted as the four chars of "null", with no source taint.
			csLength = "null".length();
			csDatas = null;
		} else {
			csLength = cs.length();
			csDatas = TaintDataUtils.getCharSequenceTaintData(taintingService, cs);
		}
		if (ensureCapacityCaller != null) {
			// number of chars to be appended, saturated at Integer.MAX_VALUE
			long len = (long) Math.max(0, count) * csLength;
			int saturatedLen = (int) Math.min(Integer.MAX_VALUE, len);
			ensureCapacityCaller.ensureCapacity(self, saturatedLen);
		}
		// The taint of the returned buffer is read after the call, so the ops compare that array
		// against oldLength and the repeat shape to decide whether a rebuild is needed.
		StringBuffer ret = stringBufferRepeat.invoke(self, cs, count);
		TaintData[] newDatas = taintingService.getTaintData(ret);
		if (taintDataOps.requiresBuilderRepeat(oldLength, newDatas, csLength, csDatas, count)) {
			TaintData[] datas = taintDataOps.builderRepeat(oldLength, newDatas, csLength, csDatas, count);
			taintingService.updateTaintData(ret, newDatas, datas);
		}
		return ret;
	}

	static final MethodAccess<StringBuffer> stringBufferRepeatC = new MethodAccess<>("java/lang/StringBuffer.repeat(CI)Ljava/lang/StringBuffer;");
	@Override
	protected StringBuffer repeatImpl(StringBuffer self, char c, int count) {
		int oldLength = self.length();
		if (ensureCapacityCaller != null) {
			// A char repeats as one unit per count, so the growth equals count, with negatives
			// clamped to zero.
			int newCapacity = Math.max(0, count);
			ensureCapacityCaller.ensureCapacity(self, newCapacity);
		}
		StringBuffer ret = stringBufferRepeatC.invoke(self, c, count);
		TaintData[] newDatas = taintingService.getTaintData(ret);
		// A char has length 1 and no taint of its own, so only the buffer's existing taint is
		// carried.
		if (taintDataOps.requiresBuilderRepeat(oldLength, newDatas, 1, null, count)) {
			TaintData[] datas = taintDataOps.builderRepeat(oldLength, newDatas, 1, null, count);
			taintingService.updateTaintData(ret, newDatas, datas);
		}
		return ret;
	}

	static final MethodAccess<StringBuffer> stringBufferRepeatI = new MethodAccess<>("java/lang/StringBuffer.repeat(II)Ljava/lang/StringBuffer;");
	@Override
	protected StringBuffer repeatImpl(StringBuffer self, int codePoint, int count) {
		int oldLength = self.length();
		// A code point outside the Basic Multilingual Plane takes a surrogate pair; for example,
		// U+1F600 repeated 3 times adds 6 chars.
		int csLength = CharacterUtils.isBmpCodePoint(codePoint) ? 1 : 2;
		if (ensureCapacityCaller != null) {
			// number of chars to be appended, saturated at Integer.MAX_VALUE
			long len = (long) Math.max(0, count) * csLength;
			int saturatedLen = (int) Math.min(Integer.MAX_VALUE, len);
			ensureCapacityCaller.ensureCapacity(self, saturatedLen);
		}
		StringBuffer ret = stringBufferRepeatI.invoke(self, codePoint, count);
		TaintData[] newDatas = taintingService.getTaintData(ret);
		if (taintDataOps.requiresBuilderRepeat(oldLength, newDatas, csLength, null, count)) {
			TaintData[] datas = taintDataOps.builderRepeat(oldLength, newDatas, csLength, null, count);
			taintingService.updateTaintData(ret, newDatas, datas);
		}
		return ret;
	}

	@Override
	protected StringBuffer reverseImpl(StringBuffer self) {
		TaintData[] datas = taintingService.getTaintData(self);
		// An untainted buffer takes the plain JDK reverse, so the internal-array paths below are
		// only used when there is taint to keep aligned.
		if (datas == null) return self.reverse();

		if (taintDataOps.requiresCloneForReverse(datas))
			taintingService.updateTaintData(self, datas, datas = taintDataOps.cloneForReverse(datas));

		// The path is chosen by storage layout: a char array, Latin-1 bytes or UTF-16 bytes.
		if (StringInternals.CHAR_CODED_STRING) return reverseImplChar(self, datas);
		if (StringInternals.isLatin1Coded(self)) return reverseImplLatin1(self, datas);
		return reverseImplUtf16(self, datas);
	}

	/**
	 * Reverses the UTF-16 byte storage directly while swapping the matching taint entries, so
	 * datas must have at least count entries.
	 */
	private static StringBuffer reverseImplUtf16(StringBuffer self, TaintData[] datas) {
		int count = StringInternals.getCount(self);
		byte[] value = StringInternals.getByteValue(self);
		boolean hasSurrogates = false;
		int n = count - 1;
		// The loop starts at (n-1)>>1 and swaps j with n-j going down. For count 5 it swaps 1 with
		// 3 and 0 with 4, leaving 2 in place. For count 4 it swaps 1 with 2 and 0 with 3. For
		// count 0 or 1 the start is -1 and nothing runs.
		for (int j = (n - 1) >> 1; j >= 0; j--) {
			char c1 = StringInternals.getUtf16Char(value, j);
			char c2 = StringInternals.getUtf16Char(value, n - j);
			// The surrogate check is recorded during the swap, so the second pass runs only when a
			// surrogate char was seen.
			if (!hasSurrogates) hasSurrogates = (c1 >= Character.MIN_SURROGATE && c1 <= Character.MAX_SURROGATE)
												|| (c2 >= Character.MIN_SURROGATE && c2 <= Character.MAX_SURROGATE);
			StringInternals.putUtf16Char(value, j, c2);
			StringInternals.putUtf16Char(value, n - j, c1);
			TaintData temp = datas[j];
			datas[j] = datas[n - j];
			datas[n - j] = temp;
		}
		if (hasSurrogates) {
			// A full reverse turns each high-low pair into low-high. This pass finds a low
			// surrogate followed by a high one, swaps them back and swaps their taint with them.
			for (int i = 0; i < count - 1; i++) {
				char c2 = StringInternals.getUtf16Char(value, i);
				if (Character.isLowSurrogate(c2)) {
					char c3 = StringInternals.getUtf16Char(value, i + 1);
					if (Character.isHighSurrogate(c3)) {
						// The post-increment moves i onto the second char of the pair, and the
						// loop's own increment then steps past it, so a restored pair is never
						// looked at again.
						StringInternals.putUtf16Char(value, i++, c3);
						StringInternals.putUtf16Char(value, i, c2);
						TaintData temp = datas[i - 1];
						datas[i - 1] = datas[i];
						datas[i] = temp;
					}
				}
			}
		}
		return self;

	}
	/**
	 * Latin-1 holds one byte per char and cannot contain surrogates, so a single swap pass is
	 * enough.
	 */
	private static StringBuffer reverseImplLatin1(StringBuffer self, TaintData[] datas) {
		int count = StringInternals.getCount(self);
		byte[] value = StringInternals.getByteValue(self);
		int n = count - 1;
		for (int j = (n - 1) >> 1; j >= 0; j--) {
			char temp = StringInternals.getLatin1Char(value, j);
			StringInternals.putLatin1Char(value, j, StringInternals.getLatin1Char(value, n - j));
			StringInternals.putLatin1Char(value, n - j, temp);

			TaintData tempTaint = datas[j];
			datas[j] = datas[n - j];
			datas[n - j] = tempTaint;
		}
		return self;
	}
	/**
	 * Follows the same two-pass scheme as the UTF-16 path, but on a char array.
	 */
	private static StringBuffer reverseImplChar(StringBuffer self, TaintData[] datas) {
		int count = StringInternals.getCount(self);
		char[] value = StringInternals.getCharValue(self);
		boolean hasSurrogates = false;
		int n = count - 1;
		for (int j = (n - 1) >> 1; j >= 0; j--) {
			char c1 = value[j];
			char c2 = value[n - j];
			if (!hasSurrogates) hasSurrogates = (c1 >= Character.MIN_SURROGATE && c1 <= Character.MAX_SURROGATE)
												|| (c2 >= Character.MIN_SURROGATE && c2 <= Character.MAX_SURROGATE);
			value[j] = c2;
			value[n - j] = c1;
			TaintData temp = datas[j];
			datas[j] = datas[n - j];
			datas[n - j] = temp;
		}
		if (hasSurrogates) {
			for (int i = 0; i < count - 1; i++) {
				char c2 = value[i];
				if (Character.isLowSurrogate(c2)) {
					char c3 = value[i + 1];
					if (Character.isHighSurrogate(c3)) {
						value[i++] = c3;
						value[i] = c2;
						TaintData temp = datas[i - 1];
						datas[i - 1] = datas[i];
						datas[i] = temp;
					}
				}
			}
		}
		return self;
	}

	@Override
	protected String toStringImpl(StringBuffer self) {
		// This first check is made without the lock; the taint is read again under the monitor,
		// because another thread may change it between the two reads.
		if (taintingService.getTaintData(self) == null)
			return self.toString();

		synchronized (self) {
			// Reading the taint and building the string under the same monitor makes both come
			// from the same buffer state.
			TaintData[] datas = taintingService.getTaintData(self);
			String ret = self.toString();
			int len = ret.length();
			// The buffer's taint entries are cut to the string's length before they are attached
			// to the new String.
			if (taintDataOps.requiresSlice(datas, len))
				taintingService.setTaintDataDeprecated(ret, taintDataOps.slice(datas, len));
			return ret;
		}
	}

	@Override
	protected String substringImpl(StringBuffer self, int start, int end) {
		if (taintingService.getTaintData(self) == null)
			return self.substring(start, end);

		synchronized (self) {
			TaintData[] datas = taintingService.getTaintData(self);
			String ret = self.substring(start, end);
			if (taintDataOps.requiresSlice(datas, start, end))
				taintingService.setTaintDataDeprecated(ret, taintDataOps.slice(datas, start, end));
			return ret;
		}
	}

	@Override
	protected CharSequence subSequenceImpl(StringBuffer self, int start, int end) {
		// Returns the same String that substringImpl produces, taint included.
		return substringImpl(self, start, end);
	}

	@Override
	protected String substringImpl(StringBuffer self, int start) {
		// Uses the current length as the end, so the result runs to the end of the buffer.
		return substring(self, start, self.length());
	}

	@Override
	protected void setCharAtImpl(StringBuffer self, int index, char ch) {
		TaintData[] datas = taintingService.getTaintData(self);
		// The taint is read before setCharAt, so an out-of-range index throws before any taint
		// update; the new char has no source and its taint is cleared.
		self.setCharAt(index, ch);
		if (taintDataOps.requiresClearCharAt(datas, index))
			taintingService.updateTaintData(self, datas, taintDataOps.clearCharAt(datas, index));
	}

	@Override
	protected void setLengthImpl(StringBuffer self, int newLength) {
		TaintData[] datas = taintingService.getTaintData(self);
		int oldLength = self.length();
		self.setLength(newLength);
		// The length is read back after the call; for example, growing from 5 to 8 passes 5 and 8,
		// and the three added positions hold '\0' with no taint.
		int newLen2 = self.length();
		if (taintDataOps.requiresSetLength(datas, oldLength, newLen2))
			taintingService.updateTaintData(self, datas, taintDataOps.setLength(datas, oldLength, newLen2, self.capacity()));
	}

	@Override
	protected void trimToSizeImpl(StringBuffer self) {
		TaintData[] datas = taintingService.getTaintData(self);
		int oldCapacity = self.capacity();
		self.trimToSize();
		// Capacity is compared before and after the call, so the ops can shrink the taint storage
		// when trimToSize released space.
		int newCapacity = self.capacity();
		int length = self.length();
		if (taintDataOps.requiresTrim(datas, self.length(), oldCapacity, newCapacity))
			taintingService.updateTaintData(self, datas, taintDataOps.trim(datas, length, oldCapacity, newCapacity));
	}

	@Override
	protected void getCharsImpl(StringBuffer self, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
		if (canTaintPrimitiveArrays) {
			TaintData[] datas = taintingService.getTaintData(self);
			// Copies srcEnd - srcBegin taint entries from index srcBegin of the buffer into dst at
			// dstBegin; for example, 2, 5 and 0 copy three entries into dst[0..2].
			taintingService.updateTaintData(dst, dstBegin, datas, srcBegin, srcEnd - srcBegin);
		}
	}


	private void postDelete(StringBuffer self, int oldLength, int start) {
		// The taint is read after the delete, and the removed span is found from start and the gap
		// between oldLength and newLength.
		TaintData[] datas = taintingService.getTaintData(self);
		int newLength = self.length();
		if (taintDataOps.requiresDelete(datas, oldLength, newLength)) {
			TaintData[] newData = taintDataOps.delete(datas, oldLength, newLength, start);
			taintingService.updateTaintData(self, datas, newData);
		}
	}
	/** @param len length of string before insert */
	private void postInsert(StringBuffer self, TaintData[] datasDest, int len, int index, TaintData[] datasSrc, int offset) {
		int newLength = self.length();
		if (taintDataOps.requiresInsert(datasDest, len, newLength, datasSrc)) {
			// Passes the capacity along with the lengths, so the ops know how much room the buffer
			// now has when they build the new array.
			TaintData[] newData = taintDataOps.insert(datasDest, len, newLength, index, datasSrc, offset, self.capacity());
			taintingService.updateTaintData(self, datasDest, newData);
		}
	}
	/** @param len length of string before insert */
	private void postGrowAt(StringBuffer self, TaintData[] datas, int len, int index) {
		int newLength = self.length();
		// The ops decide from the two lengths whether the taint array must open a gap at index.
		if (taintDataOps.requiresGrowAt(datas, len, newLength)) {
			TaintData[] newData = taintDataOps.growAt(datas, len, newLength, index, self.capacity());
			taintingService.updateTaintData(self, datas, newData);
		}
	}
	/** @param len length of string before append */
	private void postAppend(StringBuffer self, TaintData[] datasDest, int len, TaintData[] datasSrc, int offset) {
		int newLength = self.length();
		// The old length marks where the appended taint begins, and offset marks where reading
		// starts in the source taint.
		if (taintDataOps.requiresAppend(datasDest, len, newLength, datasSrc)) {
			TaintData[] newData = taintDataOps.append(datasDest, len, newLength, datasSrc, offset, self.capacity());
			taintingService.updateTaintData(self, datasDest, newData);
		}
	}
	/** @param len length of string before append */
	private void postGrowAtEnd(StringBuffer self, TaintData[] datasDest, int len) {
		int newLength = self.length();
		// Only self's taint is involved; the appended tail has no source array.
		if (taintDataOps.requiresGrowAtEnd(datasDest, len, newLength)) {
			TaintData[] newData = taintDataOps.growAtEnd(datasDest, len, newLength, self.capacity());
			taintingService.updateTaintData(self, datasDest, newData);
		}
	}
}
