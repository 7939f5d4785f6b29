/*
 * Declares the taint operations that mirror character-sequence edits on TaintData arrays: insert,
 * delete, append, trim, copy, slice, replace, repeat, concat, join, reverse, escape translation,
 * Base64 and byte encoding. Most operations come as a pair: a boolean requires check and a method
 * that returns the resulting TaintData array. The check usually takes fewer or different arguments
 * than the operation it guards. Only the two-argument slice overloads have bodies, and they pass
 * offset 0 to their abstract three-argument forms.
 */
package valvirel.core.tainting.data;

import java.nio.charset.Charset;

import valvirel.core.tainting.TaintData;

public abstract class TaintDataOperations {
    /**
     * Pairs with clearCharAt below, which takes the same array and offset.
     */
    public abstract boolean requiresClearCharAt(TaintData[] data, int offset);
    public abstract TaintData[] clearCharAt(TaintData[] data, int offset);
    /**
     * Unlike this check, setLength also receives oldCount.
     */
    public abstract boolean requiresSetLength(TaintData[] data, int offset, int length);
    public abstract TaintData[] setLength(TaintData[] data, int offset, int length, int oldCount);
    public abstract boolean requiresDelete(TaintData[] data, int offset, int length);
    public abstract TaintData[] delete(TaintData[] data, int offset, int length, int oldCount);
    /**
     * The check sees only offset, length and the source taints, while insert takes separate
     * destination and source offsets and lengths.
     */
    public abstract boolean requiresInsert(TaintData[] data, int offset, int length, TaintData[] taints);
    public abstract TaintData[] insert(TaintData[] data, int dstLength, int dstOffset, int offset, TaintData[] taints, int srcOffset, int srcLength);
    public abstract boolean requiresGrowAt(TaintData[] data, int offset, int length);
    public abstract TaintData[] growAt(TaintData[] data, int offset, int length, int dstLength, int oldCount);
    public abstract boolean requiresAppend(TaintData[] data, int offset, int length, TaintData[] taints);
    public abstract TaintData[] append(TaintData[] data, int dstLength, int dstOffset, TaintData[] taints, int srcOffset, int srcLength);
    public abstract boolean requiresGrowAtEnd(TaintData[] data, int offset, int length);
    public abstract TaintData[] growAtEnd(TaintData[] data, int offset, int length, int oldCount);
    public abstract boolean requiresTrim(TaintData[] data, int offset, int length, int dstLength);
    public abstract TaintData[] trim(TaintData[] data, int offset, int length, int dstLength);
    /**
     * This check has no offset, while the copy method it pairs with takes both offset and length.
     */
    public abstract boolean requiresCopy(TaintData[] data, int length);
    public abstract TaintData[] copy(TaintData[] data, int offset, int length);
    /**
     * The single-argument overloads copy the whole array, with no offset or length.
     */
    public abstract boolean requiresCopy(TaintData[] data);
    public abstract TaintData[] copy(TaintData[] data);
    public abstract boolean requiresFuzzyCopy(TaintData[] data, int length);
    public abstract TaintData[] fuzzyCopy(TaintData[] data, int length);
    public abstract boolean requiresTwoBytesPerCharacter(TaintData[] data, int length);
    public abstract TaintData[] twoBytesPerCharacter(TaintData[] data, int length);
    /**
     * The int in the check is named offset, while the int passed to translateEscapes is named
     * length.
     */
    public abstract boolean requiresTranslateEscapes(String string, TaintData[] data, int offset);
    public abstract TaintData[] translateEscapes(String string, TaintData[] data, int length);
    /**
     * Checks a slice that starts at the array's beginning, for example requiresSlice(d, 5) is the
     * same as requiresSlice(d, 0, 5).
     */
    public boolean requiresSlice(TaintData[] data, int length) {
        return requiresSlice(data, 0, length);
    }
    /**
     * Slices from index 0, for example slice(d, 5) returns slice(d, 0, 5).
     */
    public TaintData[] slice(TaintData[] data, int length) {
        return slice(data, 0, length);
    }
    public abstract boolean requiresSlice(TaintData[] data, int offset, int length);
    public abstract TaintData[] slice(TaintData[] data, int offset, int length);
    /**
     * The check takes the instance data and a destination offset, while replace takes offsets and
     * boundaries for both the source and the replacement data, plus newCharsCount.
     */
    public abstract boolean requiresReplace(
            TaintData[] instanceData, int dstOffset,
            TaintData[] sourceData);
    public abstract TaintData[] replace(
            TaintData[] sourceData, int sourceLength, int sourceOffset, int sourceBoundary,
            int newCharsCount,
            TaintData[] replacementData, int replacementDataOffset, int replacementDataBoundary);
    /**
     * Pairs with replaceCharSequence, which is declared after repeat and works from the matcher
     * and replacement strings and their taint arrays.
     */
    public abstract boolean requiresReplaceCharSequence(TaintData[] data, TaintData[] childData, int offset);
    public abstract boolean requiresRepeat(int length, int count, int offset, TaintData[] data);
    public abstract TaintData[] repeat(int length, int count, int offset, TaintData[] data);

    public abstract TaintData[] replaceCharSequence(String matcherReplacement, TaintData[] matcherReplacementData, String replacement, int matchLength, TaintData[] replacementData,
                                                    int replacementLength);
    public abstract boolean requiresBuilderRepeat(int length, TaintData[] data, int offset, TaintData[] taints, int index);
    public abstract TaintData[] builderRepeat(int length, TaintData[] data, int offset, TaintData[] taints, int index);
    public abstract boolean requiresConcat(TaintData[] data, TaintData[] instanceData, int offset);
    public abstract TaintData[] concat(TaintData[] data, int length, TaintData[] instanceData, int offset);
    /**
     * An overload for several sequences at once, with one taint array per CharSequence.
     */
    public abstract boolean requiresConcat(TaintData[][] data, CharSequence[] sequences, int length);
    public abstract TaintData[] concat(TaintData[][] data, CharSequence[] sequences, int length);
    /**
     * The check takes a single index, while join takes an int[] of source offsets and a
     * copyLength.
     */
    public abstract boolean requiresJoin(TaintData[] data, int length, TaintData[][] data1, int[] offsets, int index);
    public abstract TaintData[] join(TaintData[] data, int length, TaintData[][] data1, int[] sourceOffsets, int copyLength);
    public abstract boolean requiresCloneForReverse(TaintData[] data);
    public abstract TaintData[] cloneForReverse(TaintData[] data);
    /**
     * No operation method is paired with this check in the class.
     */
    public abstract boolean requiresExpandForMatcherQuoteReplacement(TaintData[] data, int offset);
    /**
     * Decides per regex group index, and allocatePropagateRegexReplacementTaint then sizes a new
     * array from length and rLength.
     */
    public abstract boolean shouldPropagateRegexReplacementTaint(int groupIndex);
    public abstract TaintData[] allocatePropagateRegexReplacementTaint(int length, int rLength);
    public abstract boolean requiresCloneForBase64Encoding(TaintData[] data, int length);
    public abstract TaintData[] clonesForBase64Encoding(TaintData[] data, int length);
    public abstract boolean requiresCloneForBase64Decoding(TaintData[] data, int length);
    public abstract TaintData[] clonesForBase64Decoding(TaintData[] data, int length);
    /**
     * The check sees only the taints and the encoded bytes, while toBytes also receives the source
     * string and the Charset.
     */
    public abstract boolean requiresToBytes(TaintData[] data, byte[] bytes);
    public abstract TaintData[] toBytes(String string, TaintData[] data, byte[] bytes, Charset charset);
}
