/*
 * Keeps a fixed-size ring of recently tainted objects with their taint arrays, shared by all
 * threads through static fields. add and addWithHashCode store an entry in the next slot and
 * return its index. A caller later passes that index to get together with the same object; once a
 * later add reuses the slot, the object no longer matches and get returns null. initialize must
 * run with a positive flow count before the first add.
 */
package valvirel.core.tainting;

import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

class TaintCache {

    Object tainted;
    TaintData[] metadata;

    public static void initialize(TaintingOptions options) {
        int maxFlows = options.maxTaintDataFlows();
        if (maxFlows > 0) {
            // Clamped to between 10,000 and 1,000,000 slots. Example: 500 flows gives 10,000, and
            // 2,000,000 gives 1,000,000.
            cacheLength = Math.max(Math.min(maxFlows, MAX_CACHE_SIZE), MIN_CACHE_SIZE);

            cache = new TaintCache[cacheLength];

            atomicIndex = new AtomicInteger();
        }

        VMLog.debug(LogCategory.TAINTING, "cacheLength=" + cacheLength);
    }

    static int add(Object tainted, TaintData[] metadata) {
        if (metadata == null) {
            // Nothing is cached for null metadata and 0 is returned.
            return 0;
        }

        TaintCache taintCache = new TaintCache(tainted, metadata);

        int index = allocIndexAtomic();

        cache[index] = taintCache;

        return index;
    }

    static int addWithHashCode(Object tainted, TaintData[] metadata, int hashCode) {
        if (metadata == null) {
            return 0;
        }

        TaintCache taintCache = new TaintCacheWithHashCode(tainted, metadata, hashCode);

        int index = allocIndexAtomic();

        cache[index] = taintCache;

        return index;
    }

    private static int allocIndexAtomic() {
        for (;;) {
            // The counter starts at 0 and is incremented before use, so slot 1 is handed out
            // first. When it reaches cacheLength, one thread resets it to 0 and takes slot 0,
            // while threads whose compare fails loop and try again.
            int index = atomicIndex.incrementAndGet();
            if (index < cacheLength) {
                return index;
            }
            if (atomicIndex.weakCompareAndSet(index, 0)) {
                return 0;
            }
        }
    }

    static TaintCache get(Object tainted, int index) {
        if ((index >= 0) && (index < cache.length)) {
            TaintCache taintCache = cache[index];
            // Identity, not equals, ties a slot to its object; an empty slot also yields null.
            if (taintCache == null || taintCache.tainted == tainted) {
                return taintCache;
            }
        }

        return null;
    }

    private TaintCache(Object tainted, TaintData[] metadata) {
        this.tainted = tainted;
        this.metadata = metadata;
    }

    /**
     * Plain entries report 0; only entries made by addWithHashCode carry a stored hash.
     */
    int getHashCode() {
        return 0;
    }

    final void clear() {
        tainted = null;
        metadata = null;
    }

    private static final int MAX_CACHE_SIZE = 1000 * 1000;
    private static final int MIN_CACHE_SIZE = 10 * 1000;
    private static int cacheLength = 0;
    private static TaintCache[] cache = null;
    private static AtomicInteger atomicIndex = null;

    private static final class TaintCacheWithHashCode extends TaintCache {

        final int hashCode;

        private TaintCacheWithHashCode(Object tainted, TaintData[] metadata, int hashCode) {
            super(tainted, metadata);
            this.hashCode = hashCode;
        }

        @Override
        final int getHashCode() {
            return hashCode;
        }
    }
}
