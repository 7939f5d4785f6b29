/*
 * Static helpers for reading taint arrays. They mask tainted characters, test single positions or
 * ranges against a set of sources, and fetch the taint array of a String, StringBuilder or
 * StringBuffer. A null taint array always reads as untainted.
 */
package valvirel.core.tainting;

import java.util.Set;

public final class TaintDataUtils {

    private static final char MASK = '_';

    private TaintDataUtils() {
    }

    public static String maskSensitiveInformation(String src, TaintInformationService taintInfoService) {
        if (src == null) {
            return null;
        }

        TaintData[] taintData = taintInfoService.getTaintData(src);
        if (taintData == null) {
            return src;
        }

        // Each position whose taint entry is non-null, from any source, becomes '_'. Example: abcd
        // with [null, T, T, null] gives a__d. The taint array must be at least as long as src.
        StringBuilder sb = new StringBuilder(src);
        int i = 0;
        for (int len = src.length(); i < len; ++i) {
            if (taintData[i] != null) {
                sb.setCharAt(i, MASK);
            }
        }

        return sb.toString();
    }

    /**
     * Range is half-open [start, end). An empty range with a non-null array returns true. A
     * position past the array's end counts as untainted, so a range reaching beyond the array
     * returns false.
     */
    public static boolean checkFullyTainted(TaintData[] taintData, int start, int end, Set<TaintSource> sources) {
        if (taintData == null) {
            return false;
        }

        int i = start;

        while(i < end) {
            if (!isTainted(taintData, i, sources)) {
                return false;
            }
            ++i;
        }

        return true;
    }

    public static boolean hasAnyOfTaintSouces(TaintData[] taintData, Set<TaintSource> sources) {
        if (taintData == null) {
            return false;
        }

        for (TaintData taint : taintData) {
            if (taint != null && sources.contains(taint.source)) {
                return true;
            }
        }

        return false;
    }

    public static TaintData getTaintData(TaintData[] taintData, int index, Set<TaintSource> sources) {
        // Indexes at or past the end read as untainted instead of throwing.
        if (taintData == null || taintData.length <= index) {
            return null;
        }

        TaintData taint = taintData[index];
        if (taint == null || !sources.contains(taint.source)) {
            return null;
        }

        return taint;
    }

    public static boolean isTainted(TaintData[] taintData, int index, Set<TaintSource> sources) {
        return getTaintData(taintData, index, sources) != null;
    }

    /**
     * Mirror of checkFullyTainted over [start, end): true as soon as one position holds a chosen
     * source, and false for an empty range.
     */
    public static boolean checkAtLeastOneTainted(TaintData[] taintData, int start, int end, Set<TaintSource> sources) {
        if (taintData == null) {
            return false;
        }

        int i = start;

        while(i < end) {
            if (isTainted(taintData, i, sources)) {
                return true;
            }
            ++i;
        }

        return false;
    }

    public static boolean checkFullyTainted(TaintData[] taintData, Set<TaintSource> sources) {
        // Whole-array form: an empty array counts as fully tainted, a null one does not.
        return checkFullyTainted(taintData, 0, taintData == null ? 0 : taintData.length, sources);
    }

    /**
     * Unlike the set-based checks, both ends are inclusive and any non-null entry counts, whatever
     * its source; indexes are not clamped to the array. Example: from 2 to 2 checks only entry 2.
     */
    public static boolean isTainted(TaintData[] taintData, int from, int to) {
        if (taintData == null) {
            return false;
        }

        int i = from;
        while(i <= to) {
            if (taintData[i] != null) {
                return true;
            }
            ++i;
        }

        return false;
    }

    public static boolean isNotTainted(TaintData[] taintData, int from, int to) {
        return !isTainted(taintData, from, to);
    }

    /**
     * Dispatches on the exact runtime class; any other CharSequence type yields null.
     */
    static TaintData[] getCharSequenceTaintData(TaintInformationService taintInfoService, CharSequence str) {
        if (str == null) {
            return null;
        }

        Class<?> klass = str.getClass();
        if (klass == String.class) {
            return taintInfoService.getTaintData((String)str);
        }
        else if (klass == StringBuilder.class) {
            return taintInfoService.getTaintData((StringBuilder) str);
        }
        else if (klass == StringBuffer.class) {
            return taintInfoService.getTaintData((StringBuffer) str);
        }

        return null;
    }

}
