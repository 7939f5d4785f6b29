/*
 * Walks a per-character taint array and yields one TaintData per run of positions holding the same
 * reference whose source is among the chosen sources. Each run's bounds are exposed through
 * getStartIndex and getEndIndex. Only the first min(taint length, text length) positions are
 * scanned. A null taint array gets a shared iterator that is always empty.
 */
package valvirel.core.tainting;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class TaintDataIterator implements Iterator<TaintData> {

    private static final String TAINT_ERROR_MESSAGE = "Taint error";

    /**
     * Shared by every call with null taint. Its endIndex stays 0, so getStartIndex and getEndIndex
     * on it throw IllegalStateException.
     */
    private static final TaintDataIterator NO_TAINT_ITERATOR = new TaintDataIterator(null, null, null) {
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public TaintData next() {
            throw new NoSuchElementException();
        }
    };

    public static TaintDataIterator iterator(
            CharSequence text, TaintData[] taintData, EnumSet<TaintSource> dataSources) {
        if (taintData == null) {
            return NO_TAINT_ITERATOR;
        }
        else {
            return new TaintDataIterator(taintData, text, dataSources);
        }
    }

    private TaintData[] taintData;

    private int startIndex = 0;

    private int endIndex = 0;

    private final int shorterLength;

    private final EnumSet<TaintSource> sources;

    private TaintData nextMeta;

    private TaintDataIterator(TaintData[] taintData,
                              CharSequence text,
                              EnumSet<TaintSource> sources) {
        this.taintData = taintData;
        this.sources = sources;
        if (taintData == null) {
            this.shorterLength = 0;
        }
        else {
            int textLength = text.length();
            // Text must be non-null here, since its length bounds the scan.
            this.shorterLength = taintData.length < textLength ? taintData.length : textLength;
        }
    }

    @Override
    public boolean hasNext() {
        if (nextMeta != null) {
            return true;
        }
        return findNext();
    }

    /**
     * Resumes at the end of the previous run. Nulls and excluded-source entries before a run are
     * skipped. A run opens at the first entry with a chosen source and closes at the next null, or
     * the next chosen entry, that is a different reference; excluded-source entries inside a run
     * do not close it. Example: [null, A, A, null, B] gives A over 1 to 3, then B over 4 to 5.
     * Reaching the end releases the array, so later calls return false.
     */
    private boolean findNext() {
        if (taintData == null) {
            return false;
        }

        TaintData meta = null;
        int index = endIndex;
        for (int len = shorterLength; index < len; ++index) {
            TaintData curr = taintData[index];
            if (curr == meta) {
                continue;
            }
            if (curr == null || sources.contains(curr.source)) {
                if (meta != null) {
                    this.endIndex = index;
                    return true;
                }
                meta = curr;
                this.startIndex = index;
                this.nextMeta = curr;
            }
        }

        this.endIndex = index;
        // Remove reference to taint data
        taintData = null;
        return meta != null;
    }

    @Override
    public TaintData next() {
        // A result already found by hasNext is returned without scanning again; clearing nextMeta
        // lets the following hasNext move on.
        TaintData meta = nextMeta;
        if (meta == null) {
            boolean next = findNext();
            if (!next) {
                throw new NoSuchElementException();
            }
            meta = nextMeta;
        }
        nextMeta = null;
        return meta;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Meant for use after next has returned a run; before any scan has advanced, endIndex is 0 and
     * this throws IllegalStateException.
     */
    public int getStartIndex() {
        int endIndex = this.endIndex;
        if (endIndex > shorterLength) {
            throw new NoSuchElementException(TAINT_ERROR_MESSAGE);
        }
        if (endIndex <= 0) {
            throw new IllegalStateException(TAINT_ERROR_MESSAGE);
        }
        return startIndex;
    }

    public int getEndIndex() {
        int endIndex = this.endIndex;
        if (endIndex > shorterLength) {
            throw new NoSuchElementException(TAINT_ERROR_MESSAGE);
        }
        if (endIndex <= 0) {
            throw new IllegalStateException(TAINT_ERROR_MESSAGE);
        }
        return endIndex;
    }

}
