/*
 * Computes the per-character taint arrays that go with string and builder operations, where slot i
 * of a TaintData array holds the taint of character i. Each operation comes as a pair: a requiresX
 * check that tells the caller whether the taint must change at all, and an X method that returns
 * the array to use afterwards. Several X methods dereference the input array without a null check,
 * so X is meant to be called only after requiresX returned true. A null array stands for an
 * untainted string, and results longer than maxTaintDataLength come back as null. Arrays may have
 * spare capacity, so the logical length and the allocation size are passed separately.
 */
package valvirel.core.tainting.data;

import java.nio.charset.Charset;
import java.util.Arrays;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDataUtils;

public class NaiveTaintDataOperations extends TaintDataOperations {

    /**
     * Upper bound on taint array lengths; operations whose result would be longer drop the taint
     * by returning null or by reporting that no work is needed.
     */
    private final int maxTaintDataLength;

    public NaiveTaintDataOperations(int maxTaintDataLength) {
        this.maxTaintDataLength = maxTaintDataLength;
    }

    /**
     * The size hint is clamped to the cap, e.g. cap 100 and size 150 give an array of 100. The
     * callers check the logical length against the cap first, so the content always fits.
     */
    private TaintData[] makeNewTaintDataArray(int size) {
        return new TaintData[Math.min(size, maxTaintDataLength)];
    }

    @Override
    public boolean requiresClearCharAt(TaintData[] taint, int index) {
        return taint != null;
    }

    @Override
    public TaintData[] clearCharAt(TaintData[] taint, int index) {
        // Clears in place, so the caller's array is mutated and returned; index must lie inside
        // the array.
        taint[index] = null;
        return taint;
    }

    @Override
    public boolean requiresSetLength(TaintData[] taint, int length, int newLength) {
        return taint != null && length != newLength;
    }

    @Override
    public TaintData[] setLength(TaintData[] taint, int length, int newLength, int size) {
        // Growing past the cap drops all taint rather than keeping a truncated array.
        if (newLength > maxTaintDataLength) return null;
        if (newLength < length) {
            // The dropped tail is nulled so that a later in-place growth cannot expose the old
            // taint in the reused slots.
            Arrays.fill(taint, newLength, length, null);
            return taint;
        }
        // Growing within capacity keeps the same array, and the new slots hold whatever lies past
        // length, which the shrink branch above leaves null.
        if (taint.length < newLength) {
            TaintData[] taint0 = makeNewTaintDataArray(size);
            System.arraycopy(taint, 0, taint0, 0, length);
            return taint0;
        }
        return taint;
    }

    @Override
    public boolean requiresDelete(TaintData[] taint, int length, int end) {
        // Only a tainted string with characters after the removed range needs its slots shifted.
        return taint != null && end < length;
    }

    @Override
    public TaintData[] delete(TaintData[] taint, int length, int end, int start) {
        System.arraycopy(taint, start + (length - end), taint, start, end - start);
        // When no slot in 0..end-1 is tainted after the shift, null is returned and the string
        // becomes untainted.
        if (TaintDataUtils.isNotTainted(taint, 0, end - 1)) return null;
        // Slots from end to length are cleared so nothing past the kept contents keeps taint.
        Arrays.fill(taint, end, length, null);
        return taint;
    }

    @Override
    public boolean requiresInsert(TaintData[] taint, int length, int newLength, TaintData[] childTaint) {
        // An insert that adds no characters changes nothing. A tainted child always needs
        // propagation, except when this string is untainted and the result reaches the cap. An
        // untainted child matters only when this string has taint to shift.
        if (length == newLength) return false;
        if (childTaint != null) {
            if (taint == null && newLength >= maxTaintDataLength) return false;
            return true;
        }
        return taint != null;
    }

    @Override
    public TaintData[] insert(TaintData[] taint, int length, int newLength, int start, TaintData[] taint2, int start2, int size) {
        if (newLength > maxTaintDataLength) return null;
        // deltaLength is the number of inserted characters. With length 4, newLength 7 and start
        // 1, delta is 3: old slots 1..3 move to 4..6 and child slots start2..start2+2 land in
        // 1..3.
        int deltaLength = newLength - length;
        // A new array is needed when this string had no taint yet or the result exceeds its
        // capacity; the prefix before start keeps its place.
        if (taint == null || newLength > taint.length) {
            TaintData[] taint0 = makeNewTaintDataArray(size);
            if (taint != null) {
                System.arraycopy(taint, 0, taint0, 0, start);
                System.arraycopy(taint, start, taint0, start + deltaLength, length - start);
            }
            if (taint2 != null) System.arraycopy(taint2, start2, taint0, start, deltaLength);
            return taint0;
        }
        // The suffix is shifted right before the child is copied in, so the copy cannot overwrite
        // it; System.arraycopy handles the overlapping ranges.
        System.arraycopy(taint, start, taint, start + deltaLength, length - start);
        if (taint2 != null) System.arraycopy(taint2, start2, taint, start, deltaLength);
        else Arrays.fill(taint, start, start + deltaLength, null);
        return taint;
    }

    @Override
    public boolean requiresGrowAt(TaintData[] taint, int length, int newLength) {
        return taint != null && length < newLength;
    }

    @Override
    public TaintData[] growAt(TaintData[] taint, int length, int newLength, int start, int size) {
        if (newLength > maxTaintDataLength) return null;
        int deltaLength = newLength - length;
        // The new array starts all null, so the opened gap needs no clearing on this path.
        if (newLength > taint.length) {
            TaintData[] taint0 = makeNewTaintDataArray(size);
            System.arraycopy(taint, 0, taint0, 0, start);
            System.arraycopy(taint, start, taint0, start + deltaLength, length - start);
            return taint0;
        }
        System.arraycopy(taint, start, taint, start + deltaLength, length - start);
        // In place, the gap keeps stale copies of the shifted slots and is nulled to mark the
        // grown characters untainted.
        Arrays.fill(taint, start, start + deltaLength, null);
        return taint;
    }

    @Override
    public boolean requiresAppend(TaintData[] taint, int length, int newLength, TaintData[] str) {
        // Same decision as requiresInsert, but the cap test here lets the result be exactly
        // maxTaintDataLength long.
        if (length == newLength) return false;
        if (str != null) {
            if (taint == null && newLength > maxTaintDataLength) return false;
            return true;
        }
        return taint != null;
    }

    @Override
    public TaintData[] append(TaintData[] taint, int length, int newLength, TaintData[] taint2, int start2, int size) {
        if (newLength > maxTaintDataLength) return null;
        // Reallocation copies only the first length slots, so spare capacity past length is not
        // carried over.
        if (taint == null || newLength > taint.length) {
            TaintData[] taint0 = makeNewTaintDataArray(size);
            if (taint != null) {
                System.arraycopy(taint, 0, taint0, 0, length);
            }
            if (taint2 != null) System.arraycopy(taint2, start2, taint0, length, newLength - length);
            return taint0;
        }
        // Within capacity, an untainted appended part leaves the slots past length as they were.
        if (taint2 != null) System.arraycopy(taint2, start2, taint, length, newLength - length);
        return taint;
    }

    @Override
    public boolean requiresGrowAtEnd(TaintData[] taint, int length, int newLength) {
        return taint != null && length != newLength;
    }

    @Override
    public TaintData[] growAtEnd(TaintData[] taint, int length, int newLength, int size) {
        if (newLength > maxTaintDataLength) return null;
        // Capacity already suffices, and the tail slots are not touched here.
        if (newLength <= taint.length) return taint;
        TaintData[] taint0 = makeNewTaintDataArray(size);
        System.arraycopy(taint, 0, taint0, 0, length);
        return taint0;
    }

    @Override
    public boolean requiresTrim(TaintData[] taint, int length, int length0, int index) {
        // taint array only is copied if the arguments are different
        return taint != null && taint.length != index && length0 != index;
    }

    @Override
    public TaintData[] trim(TaintData[] taint, int length, int length0, int size) {
        // Reallocates at the clamped size hint and keeps the first length entries.
        TaintData[] taint0 = makeNewTaintDataArray(size);
        System.arraycopy(taint, 0, taint0, 0, length);
        return taint0;
    }

    @Override
    public boolean requiresCopy(TaintData[] taint, int length) {
        return taint != null && length > 0;
    }

    @Override
    public TaintData[] copy(TaintData[] taint, int length, int size) {
        // Copying a string longer than the cap drops its taint.
        if (length > maxTaintDataLength) return null;
        TaintData[] taint0 = makeNewTaintDataArray(size);
        System.arraycopy(taint, 0, taint0, 0, length);
        return taint0;
    }

    @Override
    public boolean requiresCopy(TaintData[] taint) {
        return taint != null;
    }

    @Override
    public TaintData[] copy(TaintData[] taint) {
        // clone keeps the whole array, including spare slots past the logical length.
        return taint.clone();
    }

    @Override
    public boolean requiresFuzzyCopy(TaintData[] taint, int newLength) {
        return taint != null && newLength > 0 && newLength <= maxTaintDataLength;
    }

    @Override
    public TaintData[] fuzzyCopy(TaintData[] taint, int newLength) {
        // Empty targets, null input or an empty source give no taint.
        if (newLength < 1 || taint == null || taint.length < 1) {
            return null;
        }
        if (taint.length == newLength) return taint.clone();

        // The source is stretched or shrunk proportionally: result slot i reads source slot
        // i*len/newLength, computed in long so the product cannot overflow int. len 3 to newLength
        // 6 reads 0,0,1,1,2,2; len 6 to 3 reads 0,2,4.
        TaintData[] newTaint = new TaintData[newLength];
        long len = taint.length;
        for (int i = 0; i < newLength; i++) {
            newTaint[i] = taint[(int) (i * len / newLength)];
        }

        return newTaint;
    }

    @Override
    public boolean requiresTwoBytesPerCharacter(TaintData[] taint, int newLength) {
        return taint != null && newLength > 0 && newLength <= maxTaintDataLength;
    }

    @Override
    public TaintData[] twoBytesPerCharacter(TaintData[] taint, int newLength) {
        if (newLength < 1 || taint == null || taint.length < 1) return null;
        TaintData[] newTaint = new TaintData[newLength];
        // Each source slot feeds two consecutive result slots, e.g. newLength 4 reads 0,0,1,1, so
        // newLength must not exceed twice taint.length.
        for (int i = 0; i < newLength; i++) {
            newTaint[i] = taint[i / 2];
        }
        return newTaint;
    }

    @Override
    public boolean requiresTranslateEscapes(String str, TaintData[] taint, int size) {
        return str != null && str.length() > 0 && taint != null && size <= maxTaintDataLength;
    }

    @Override
    public TaintData[] translateEscapes(String str, TaintData[] taint, int size) {
        if (str == null || str.isEmpty() || taint == null) return null;
        char[] in = str.toCharArray();
        int length = in.length;

        int i = 0, j = 0;
        int pos = 0;
        int val;
        // The output holds size slots, and characters produced past it are skipped by the bounds
        // checks below.
        TaintData[] newTaint = new TaintData[size];
        while (pos < length) {
            char ch = in[pos++];
            // tPos marks where the current output character starts in the input, which for an
            // escape is its backslash.
            int tPos = pos - 1;
            if (ch == '\\') {
                // A backslash at the very end reads as character 0 and still yields one output
                // slot.
                ch = pos < length ? in[pos++] : 0;
                switch (ch) {
                    case 'r':
                        ch = '\r';
                        break;
                    case 'f':
                        ch = '\f';
                        break;
                    case 'n':
                        ch = '\n';
                        break;
                    case 's':
                        ch = ' ';
                        break;
                    case 't':
                        ch = '\t';
                        break;
                    case 'b':
                        ch = '\b';
                        break;
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                        // A first digit 0-3 allows two more octal digits, 4-7 only one, so the
                        // value stays at most 0377; j is clamped to the input end. For input 12x
                        // after the backslash, val becomes 1*8+2 = 10 and x is left unread.
                        j = pos + (ch <= '3' ? 2 : 1);
                        j = Math.min(j, length);
                        val = ch - '0';
                        while (pos < j &&
                                ('0' <= (ch = in[pos]) && ch <= '7')) {
                            pos++;
                            val = (val << 3) | (ch - '0');
                        }
                        ch = (char) val;
                        break;
                    // A backslash before a line break is a line continuation that produces no
                    // character, so no output slot is used; a following newline after a carriage
                    // return is consumed too.
                    case '\r':
                        if (pos < length && in[pos] == '\n') {
                            pos++;
                        }
                        continue;
                    case '\n':
                        continue;
                }
                // Every escape that produces a character gives it the taint of its backslash.
                if (i < newTaint.length) {
                    if (tPos < taint.length) newTaint[i] = taint[tPos];
                    i++;
                }
            } else {
                if (i < newTaint.length) {
                    // Plain characters keep their own taint; a source index past the taint array
                    // leaves the slot null.
                    if (pos - 1 < taint.length) newTaint[i] = taint[pos - 1];
                    i++;
                }
            }
        }
        return newTaint;
    }

    @Override
    public boolean requiresSlice(TaintData[] taint, int startIndex, int endIndex) {
        return taint != null && endIndex > startIndex;
    }

    @Override
    public TaintData[] slice(TaintData[] taint, int startIndex, int endIndex) {
        // A range with no tainted slot yields null rather than an empty copy.
        if (TaintDataUtils.isNotTainted(taint, startIndex, endIndex - 1)) return null;
        TaintData[] taint0 = new TaintData[endIndex - startIndex];
        System.arraycopy(taint, startIndex, taint0, 0, taint0.length);
        return taint0;
    }


    @Override
    public boolean requiresReplace(TaintData[] taint, int length, TaintData[] childTaint) {
        if (childTaint != null) {
            if (taint == null && length > maxTaintDataLength) return false;
            return true;
        }
        return taint != null;
    }

    @Override
    public TaintData[] replace(TaintData[] taint, int length, int length0, int start, int end, TaintData[] taint2, int start2, int size) {
        // length is the old length and length0 the new one; the region start..end-1 is replaced by
        // end-start+delta characters. Replacing 2..4 of a 10-character string by 5 characters
        // gives length0 12 and delta 2.
        if (length0 > maxTaintDataLength) return null;
        if (taint == null || length0 > taint.length) {
            TaintData[] taint0 = makeNewTaintDataArray(size);
            if (taint != null) {
                int deltaLength = length0 - length;
                System.arraycopy(taint, 0, taint0, 0, start);
                // The suffix after end moves by deltaLength while the prefix before start stays
                // put.
                System.arraycopy(taint, end, taint0, end + deltaLength, length - end);
            }
            if (taint2 != null) System.arraycopy(taint2, start2, taint0, start, length0 - length + (end - start));
            return taint0;
        }
        int deltaLength = length0 - length;
        // The suffix moves first so the replacement copy below cannot overwrite it.
        System.arraycopy(taint, end, taint, end + deltaLength, length - end);
        if (length0 < length) {
            // When the string shrinks, slots from the new length to the old one are nulled so no
            // stale taint remains.
            Arrays.fill(taint, length0, length, null);
        }
        if (taint2 != null) System.arraycopy(taint2, start2, taint, start, deltaLength + (end - start));
        else Arrays.fill(taint, start, end + deltaLength, null);
        return taint;
    }

    @Override
    public boolean requiresRepeat(int length, int count, int newLength, TaintData[] taint) {
        return taint != null && taint.length > 0 && count > 1 && newLength < maxTaintDataLength;
    }

    @Override
    public TaintData[] repeat(int length, int count, int newLength, TaintData[] taint) {
        // The copies are laid end to end at multiples of length, so newLength must be at least
        // count*length.
        TaintData[] newTaint = new TaintData[newLength];
        for (int i = 0; i < count; i++) {
            System.arraycopy(taint, 0, newTaint, i * length, length);
        }
        return newTaint;
    }

    @Override
    public boolean requiresReplaceCharSequence(TaintData[] taint, TaintData[] replacement, int newLength) {
        return newLength <= maxTaintDataLength && (taint != null || replacement != null);
    }

    @Override
    public TaintData[] replaceCharSequence(String thisStr, TaintData[] thisTaint, String target, int rLength, TaintData[] replacementTaint, int size) {
        // An empty target with an empty replacement leaves the taint unchanged, and on an empty
        // string the result is just the replacement's taint.
        if (target.length() == 0) {
            if (rLength == 0) return thisTaint;
            if (thisStr.length() == 0) return replacementTaint;
            TaintData[] newTaint = new TaintData[size];
            if (replacementTaint != null) {
                System.arraycopy(replacementTaint, 0, newTaint, 0, replacementTaint.length);
            }
            if (thisTaint != null) System.arraycopy(thisTaint, 0, newTaint, rLength, thisTaint.length);
            if (replacementTaint != null) {
                int thisLength = thisTaint != null ? thisTaint.length : thisStr.length();
                System.arraycopy(replacementTaint, 0, newTaint, rLength + thisLength, replacementTaint.length);
            }
            return newTaint;
        }

        // srcA is the read position in this string and dstA the write position. Each gap before a
        // match is copied, then the replacement taint is written, and dstA always advances by
        // rLength, so a null replacement leaves those slots untainted. For abab, target b and
        // rLength 2: slot 0 goes to 0, replacement to 1..2, slot 2 to 3, replacement to 4..5,
        // total 6.
        TaintData[] newTaint = new TaintData[size];
        int srcA = 0, srcB;
        int dstA = 0;
        while (true) {
            if (srcA >= thisStr.length()) {
                // done
                return newTaint;
            }

            int positionOfTargetAfterSrcA = thisStr.indexOf(target, srcA);
            if (positionOfTargetAfterSrcA < 0) {
                // target not found, append the last portion of this string
                if (thisTaint != null) System.arraycopy(thisTaint, srcA, newTaint, dstA, thisStr.length() - srcA);
                return newTaint;
            }

            srcB = positionOfTargetAfterSrcA - srcA;
            if (thisTaint != null) System.arraycopy(thisTaint, srcA, newTaint, dstA, srcB);
            srcA = srcA + srcB + target.length();
            dstA = dstA + srcB;
            if (replacementTaint != null) System.arraycopy(replacementTaint, 0, newTaint, dstA, replacementTaint.length);
            dstA += rLength;
        }
    }

    @Override
    public boolean requiresBuilderRepeat(int length0, TaintData[] taint, int length, TaintData[] taint2, int count) {
        return count > 0 && (taint != null || taint2 != null);
    }

    @Override
    public TaintData[] builderRepeat(int length0, TaintData[] taint0, int length, TaintData[] taint2, int count) {
        // Computed in long so count*length overflowing int is still caught by the cap check, e.g.
        // 2^20 copies of 2^12 characters.
        long newLength = length0 + (long) count * length;
        if (newLength > maxTaintDataLength) return null;

        TaintData[] taint = new TaintData[(int) newLength];
        if (taint0 != null) System.arraycopy(taint0, 0, taint, 0, length0);
        if (taint2 != null) {
            for (int i = 0; i < count; i++) {
                System.arraycopy(taint2, 0, taint, length0 + i * length, length);
            }
        }
        return taint;
    }

    @Override
    public boolean requiresConcat(TaintData[] taint, TaintData[] taint2, int size) {
        return size <= maxTaintDataLength && (taint != null || taint2 != null);
    }

    @Override
    public TaintData[] concat(TaintData[] taint, int length, TaintData[] taint2, int length2) {
        TaintData[] newTaint = new TaintData[length + length2];
        if (taint != null) System.arraycopy(taint, 0, newTaint, 0, length);
        if (taint2 != null) System.arraycopy(taint2, 0, newTaint, length, length2);
        return newTaint;
    }

    @Override
    public boolean requiresConcat(TaintData[][] taints, CharSequence[] strings, int size) {
        return size <= maxTaintDataLength;
    }

    @Override
    public TaintData[] concat(TaintData[][] taints, CharSequence[] strings, int size) {
        TaintData[] newTaint = new TaintData[size];
        int next = 0;
        for (int i = 0; i < taints.length; i++) {
            // A null string counts as length 0, and next advances even for untainted parts so
            // later taint lands at the right offset.
            int length = strings[i] != null ? strings[i].length() : 0;
            if (length > 0 && taints[i] != null) System.arraycopy(taints[i], 0, newTaint, next, length);
            next += length;
        }
        return newTaint;
    }

    @Override
    public boolean requiresJoin(TaintData[] delimiter, int length, TaintData[][] taint, int[] lengths, int size) {
        if (size > maxTaintDataLength) return false;
        if (delimiter != null) return true;

        if (taint != null) {
            for (TaintData[] tArr : taint) {
                if (tArr != null) return true;
            }
        }
        return false;
    }

    @Override
    public TaintData[] join(TaintData[] delimiter, int length, TaintData[][] taint, int[] lengths, int size) {
        TaintData[] newTaint = new TaintData[size];
        int next = 0;
        for (int i = 0; i < taint.length; i++) {
            // The delimiter goes between elements, never before the first, and its length is
            // skipped even when it has no taint.
            if (i > 0) {
                if (delimiter != null && length > 0) System.arraycopy(delimiter, 0, newTaint, next, length);
                next += length;
            }

            int slen = lengths[i];
            TaintData[] T = taint[i];
            if (T != null && slen > 0) System.arraycopy(T, 0, newTaint, next, slen);
            next += slen;
        }
        return newTaint;
    }

    @Override
    public boolean requiresCloneForReverse(TaintData[] taint) {
        // Reversal never needs a separate copy here, and the same array is handed back.
        return false;
    }

    @Override
    public TaintData[] cloneForReverse(TaintData[] taint) {
        return taint;
    }

    @Override
    public boolean requiresExpandForMatcherQuoteReplacement(TaintData[] taint, int size) {
        return taint != null && size <= maxTaintDataLength;
    }

    @Override
    public boolean shouldPropagateRegexReplacementTaint(int size) {
        return size <= maxTaintDataLength;
    }

    @Override
    public TaintData[] allocatePropagateRegexReplacementTaint(int size, int size2) {
        // Only size2 is used, clamped to the cap.
        return makeNewTaintDataArray(size2);
    }

    @Override
    public boolean requiresCloneForBase64Encoding(TaintData[] taint, int newLength) {
        return taint != null && newLength <= maxTaintDataLength;
    }

    @Override
    public TaintData[] clonesForBase64Encoding(TaintData[] taint, int newLength) {
        TaintData[] newTaint = makeNewTaintDataArray(newLength);

        // Input byte r of group q of three maps to output characters 4q+r and 4q+r+1, the two
        // Base64 characters its bits fall into; byte 4 (q 1, r 1) taints characters 5 and 6.
        for (int i = 0; i < taint.length; i++) {
            TaintData T = taint[i];
            if (T == null) continue;
            int r = i % 3;
            int q = i / 3;
            newTaint[4 * q + r] = T;
            newTaint[4 * q + r + 1] = T;
        }
        return newTaint;
    }

    @Override
    public boolean requiresCloneForBase64Decoding(TaintData[] taint, int newLength) {
        return taint != null && newLength <= maxTaintDataLength;
    }

    @Override
    public TaintData[] clonesForBase64Decoding(TaintData[] taint, int newLength) {
        TaintData[] newTaint = makeNewTaintDataArray(newLength);

        // Character r of a group of four maps to bytes 3q+offsets0[r] and 3q+offsets1[r]:
        // character 0 to byte 0, 1 to bytes 0 and 1, 2 to bytes 1 and 2, and 3 to byte 2.
        int[] offsets0 = {0, 0, 1, 2};
        int[] offsets1 = {0, 1, 2, 2};

        for (int i = 0; i < taint.length; i++) {
            TaintData T = taint[i];
            if (T == null) continue;

            int r = i % 4;
            int q = i / 4;

            int offset0 = 3 * q + offsets0[r];
            // The first character that would map past newLength ends the loop, and later
            // characters get no slot.
            if (offset0 >= newLength) break;
            newTaint[offset0] = T;

            int offset1 = 3 * q + offsets1[r];
            if (offset1 >= newLength) break;
            newTaint[offset1] = T;
        }

        return newTaint;
    }

    @Override
    public boolean requiresToBytes(TaintData[] taint, byte[] bytes) {
        return taint != null && bytes.length <= maxTaintDataLength;
    }

    @Override
    public TaintData[] toBytes(String thisStr, TaintData[] taint, byte[] bytes, Charset charset) {
        // Equal counts mean one byte per character, so a clone keeps the mapping.
        if (bytes.length == thisStr.length()) {
            // Allocate the new T array by cloning it
            return taint.clone();
        } else {
            // Otherwise, need to set each taint depending on the length of the char -> byte conversion
            TaintData newTaint[] = new TaintData[bytes.length];
            int offset = 0;

            for (int i = 0; i < thisStr.length(); i++) {
                // Each character, or surrogate pair, is encoded alone to learn its byte count, and
                // that many slots take its taint; in UTF-8 a pair gives four bytes, all with the
                // high surrogate's taint. The offset bound keeps writes inside bytes.length.
                if (Character.isHighSurrogate(thisStr.charAt(i)) && i + 1 < thisStr.length()) {
                    byte[] bytes1 = String.valueOf(thisStr.subSequence(i, i + 2)).getBytes(charset);
                    for (int j = 0; j < bytes1.length && offset < newTaint.length; j++) newTaint[offset++] = taint[i];
                    i++;
                } else {
                    byte[] bytes1 = String.valueOf(thisStr.charAt(i)).getBytes(charset);
                    for (int j = 0; j < bytes1.length && offset < newTaint.length; j++) newTaint[offset++] = taint[i];
                }
            }
            return newTaint;
        }
    }
}
