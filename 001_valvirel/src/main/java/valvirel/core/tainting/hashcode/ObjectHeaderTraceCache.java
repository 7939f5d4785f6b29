package valvirel.core.tainting.hashcode;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintingOptions;
import valvirel.core.utils.UnsafeUtils;

/**
 * Objects with object headers (String, StringBuilder, or any other Object) look up taint traces via this cache. A
 * Map-like cache indexed by identity hash code, optionally holding the tainted objects only weakly.
 */
public final class ObjectHeaderTraceCache {
    // user options:
    private static boolean useTraceCollector;
    private static boolean useWeakReferences; /* via WeakReferences */
    private static boolean useAtomicTracing; /* via CAS/AtomicObjects (lock-free) */

    // the maximum cache size if no trace collector is configured:
    private static final int MAX_CACHE_SIZE_WITH_NO_COLLECTOR = 1 << 17; // 131,072 objects

    /**
     * Non-null only when the collector thread was started.
     */
    private static TraceCollector traceCollector;

    /**
     * Upper bound on the trace cache size, and so on the number of entries in the evictQueue.
     */
    private static final int MAX_CACHE_SIZE = 1 << 20; // 1,048,576 objects

    /**
     * Lower bound on the trace cache size.
     */
    private static final int MIN_CACHE_SIZE = 1 << 15; // 32,768 objects

    private static final long MAX_31BIT_VALUE = 0x7fffffff;

    private static final long MAX_HASH_VALUE = MAX_31BIT_VALUE;

    // The evict queue is a simple array of TraceInfo references functioning as a ring-buffer
    // see nextEvictIndex
    private static final AtomicInteger NEXT_EVICTION_INDEX = new AtomicInteger();

    /**
     * Used as a ring buffer; see nextEvictIndex.
     */
    private static TraceInfo[] evictQueue;
    private static int evictQueueSize;

    /** For efficiently computing minimal shift. */
    private static int indexShift;

    /** The hash index to TraceInfos. */
    private static TraceInfo[] traceCache;

    /** The capacity of the hash cache. */
    private static int traceCacheCapacity;

    /** The logical size of the hash cache. */
    private static int traceCacheSize;

    // array layout of TraceInfo[] for CAS access through UnsafeUtils
    private static int traceInfoArrayBaseOffset;
    private static int traceInfoArrayIndexScale;

    /**
     * Must run before any other method; until then the arrays are null.
     */
    public static void initialize(TaintingOptions options) {
    	useAtomicTracing = options.useAtomicTracing();
        final int maxTaintDataFlows = options.maxTaintDataFlows();
        traceCacheSize = Math.max(MIN_CACHE_SIZE, Math.min(maxTaintDataFlows, MAX_CACHE_SIZE));
        // Rounds down, so 100000 becomes 65536. The result is always a power of two between
        // MIN_CACHE_SIZE and MAX_CACHE_SIZE.
        traceCacheSize = Integer.highestOneBit(traceCacheSize); // round down to nearest power of 2

        // traceCollector support
        useTraceCollector = options.useTraceCollector();
        // The collector thread is placed in the top-level thread group and marked daemon. It is
        // started when requested, or when the cache exceeds MAX_CACHE_SIZE_WITH_NO_COLLECTOR.
        if (useTraceCollector || traceCacheSize > MAX_CACHE_SIZE_WITH_NO_COLLECTOR) {
            ThreadGroup topLevelGroup = Thread.currentThread().getThreadGroup();
            while (topLevelGroup.getParent() != null)
                topLevelGroup = topLevelGroup.getParent();

            final Thread tt = new Thread(topLevelGroup, traceCollector = new TraceCollector(options));
            tt.setDaemon(true);
            tt.start();
        }

        // This is true exactly when a collector thread was started.
        useTraceCollector = traceCollector != null;
        useWeakReferences = options.useWeakTracing(); // using a WeakReference per TraceInfo not as cheap as a WeakReference<ID>
        // Weak references are forced whenever a collector runs or the cache is large, so collected
        // objects can actually be cleared.
        if (useTraceCollector || traceCacheSize > MAX_CACHE_SIZE_WITH_NO_COLLECTOR)
            useWeakReferences = true;

        evictQueue = new TraceInfo[traceCacheSize];
        evictQueueSize = evictQueue.length;

        // Determine reasonable traceCache capacity to support simple identity hashing.
        if (traceCacheSize <= MAX_CACHE_SIZE_WITH_NO_COLLECTOR * 2)
            traceCacheCapacity = traceCacheSize * 4;
        else if (traceCacheSize == MAX_CACHE_SIZE / 2)
            traceCacheCapacity = traceCacheSize * 2; // double
        else if (traceCacheSize >= MAX_CACHE_SIZE)
            traceCacheCapacity = traceCacheSize;

        // traceCacheSize is a power of two from 2^15 to 2^20, so the branches above cover every
        // case and the capacity stays a power of two. For example 32768 gives 131072 buckets,
        // 524288 gives 1048576, and 1048576 gives 1048576.
        traceCache = new TraceInfo[traceCacheCapacity];

        // Sizes the shift so the top bits of a 31-bit identity hash index the table. For capacity
        // 131072, 0x7fffffff / 131072 = 16383, which has 18 leading zeros, so the shift is 14 and
        // the largest index is 0x7fffffff >>> 14 = 131071. Indexes stay below capacity only for
        // hashes in 0..MAX_HASH_VALUE.
        indexShift = 32 - Integer.numberOfLeadingZeros((int)(MAX_HASH_VALUE / traceCacheCapacity));

        // used when traceCache[], evictQueue[] accessed directly (i.e., for volatile and atomic load/stores):
        traceInfoArrayBaseOffset = UnsafeUtils.arrayBaseOffset(TraceInfo[].class);
        traceInfoArrayIndexScale = UnsafeUtils.arrayIndexScale(TraceInfo[].class);

        if (options.logTraceCollector()) {
            StringBuilder sb = new StringBuilder("Oceanic").append(" debug: Object header trace cache initialized:");
            sb.append("\n    user taint data flows: " + maxTaintDataFlows);
            sb.append("\n    max taint data flows: " + traceCacheSize);
            sb.append("\n    trace cache capacity: " + traceCacheCapacity);
            sb.append("\n    trace cache size: " + traceCacheSize);
            sb.append("\n    evict queue size: " + evictQueueSize);
            sb.append("\n    using atomic tracing: " + useAtomicTracing);
            sb.append("\n    using weak tracing: " + useWeakReferences);
            sb.append("\n    using trace collector: " + useTraceCollector);

            sb.append("\n    run trace collector after system collector: " + options.runTraceCollectorAfterSystemCollector());
            sb.append("\n    run trace compaction: " + options.runTraceCompaction());
            sb.append("\n    trace collector interval: " + options.traceCollectorInterval());
            sb.append("\n    trace collector yield: " + options.traceCollectorYield());
            sb.append("\n    trace collector yield interval: " + options.traceCollectorYieldInterval());

            System.out.println(sb);
        }
    }

    private static final class TraceCollector implements Runnable {
        volatile boolean requestedToGC;
        volatile boolean runningFullGC;
        /**
         * Incremented on each wrap of the evict queue and reset at the start of every wait.
         */
        final AtomicInteger rollOverCount = new AtomicInteger();

        private long gcCount;

        // statistics on list sizes:
        private int[] listSizeCount = new int[8];

        private GarbageCollectorMXBean[] systemCollectors;

        private final TaintingOptions taintingOptions;

        private final boolean runTraceCompaction;
        private final boolean runTraceCoollectorAfterSystemCollector;

        private final int traceCollectorInterval;
        private final int traceCollectorYield;
        private final int traceCollectorIntervalYield;

        private TraceCollector(TaintingOptions options) {
            taintingOptions = options;
            runTraceCompaction = options.runTraceCompaction();
            runTraceCoollectorAfterSystemCollector = options.runTraceCollectorAfterSystemCollector();

            traceCollectorInterval = options.traceCollectorInterval();
            traceCollectorYield = options.traceCollectorYield();
            traceCollectorIntervalYield = options.traceCollectorYieldInterval();

            // The collector beans are captured once, at construction.
            if (runTraceCoollectorAfterSystemCollector) {
                List<GarbageCollectorMXBean> collectors = ManagementFactory.getGarbageCollectorMXBeans();
                systemCollectors = new GarbageCollectorMXBean[collectors.size()];
                int i = 0;
                for (GarbageCollectorMXBean m : collectors)
                    systemCollectors[i++] = m;
            }
        }

        private int getSystemCollectionCount() {
            int sum = 0;
            if (runTraceCoollectorAfterSystemCollector) {
                for (GarbageCollectorMXBean mbean : systemCollectors)
                    sum += mbean.getCollectionCount();
            }

            return sum;
        }

        @Override
        public final void run() {
            // Never returns. The thread is a daemon, so it does not keep the JVM alive.
            while (true) {
                if (!waitForGC()) // wait for the interval or a request, then collect unless skipped
                    runFullGC();
            }
        }

        /**
         * Returns true to skip this cycle and false to run a full collection.
         */
        private final boolean waitForGC() {
            boolean statusRequestedGC;

            final int evictionIndex = NEXT_EVICTION_INDEX.get();
            final int sysGCCount = getSystemCollectionCount();

            // Reset before waiting, so the count reflects only rollovers during this interval.
            rollOverCount.set(0);

            synchronized (this) {
                if (!requestedToGC) {
                    try {
                        // Waits at most the interval. An interval of 0 waits until the collector
                        // is notified.
                        wait(traceCollectorInterval); // Hibernate thread for interval
                    }
                    catch (Throwable ignored) {
                    }
                }

                // The request is read and reset under the same lock, so one request triggers one
                // collection.
                statusRequestedGC = requestedToGC;
                requestedToGC = false; // unset
            }

            if (!statusRequestedGC) {
                final int rollCount = rollOverCount.get();

                if (rollCount > 0) {
                    // rollovers happened during the interval and no compaction is configured: skip this cycle after
                    // two or more rollovers, or when the eviction index is back at or past where it started
                    if (!runTraceCompaction && (rollCount >= 2 || NEXT_EVICTION_INDEX.get() >= evictionIndex))
                        return true; // !statusRequestedGC so this is not a requested full collection
                }

                if (runTraceCoollectorAfterSystemCollector) {
                    // sysGCCount was taken before the wait, so this skips the cycle when no system
                    // collection ran during it.
                    if (getSystemCollectionCount() == sysGCCount)
                        return true; // skipped due to no system gc activity
                }
            }

            return false;
        }

        private void runFullGC() {
            int nonNull = 0, cleared = 0, loopIndex = 0, loopPrevious = 0, loopYieldCount = 0, total = 0;
            long milliTime, totalYieldNanoTime = 0L;

            Arrays.fill(listSizeCount, 0, listSizeCount.length, 0);

            milliTime = System.currentTimeMillis();

            // While this flag is set, micro collections leave the lists alone.
            runningFullGC = true;

            for (int i = 0, len = traceCache.length; i < len; i++) {
                TraceInfo traceInfo = traceCache[i];
                int listSize = 0;

                // keeping it simple, traces are very liberal. A thread may strongly reference a TraceInfo but
                // if the tainted object (or id snapshot) has already been garbage collected, we just discard the TraceInfo
                // even though the thread may strongly reference it.
                if (traceInfo != null) {
                    // clear cached taint info that resides on GC'd objects
                    nonNull++;

                    TraceInfo head = null; // compaction head
                    TraceInfo tail = null; // compaction tail

                    TraceInfo traceIt = traceInfo; // tracing iterator
                    do {
                        listSize++;
                        total++;
                        cleared += traceIt.gc();

                        if (runTraceCompaction) {
                            if (traceIt.taintedObject != null) {
                                // inlined compaction:
                                if (head == null)
                                    head = traceIt;
                                else {
                                    // Relinks only when cleared traces lie between two live ones,
                                    // which avoids volatile writes on lists that are already
                                    // contiguous.
                                    if (tail.next != traceIt) {
                                        tail.next = traceIt;
                                        traceIt.prev = tail;
                                    }
                                }

                                tail = traceIt;
                            }
                            else {
                                // compaction; the object is GC'd, so release its evict queue slot if it still holds it
                                UnsafeUtils.compareAndSwapObject(evictQueue, traceInfoArrayBaseOffset
                                        + traceIt.evictIndex * traceInfoArrayIndexScale, traceIt, null);
                            }
                        }

                        traceIt = traceIt.next;
                    } while (traceIt != null);

                    if (runTraceCompaction) {
                        // head is null when every trace in the bucket was cleared, which empties
                        // the bucket. The swap only succeeds if no trace was pushed on this bucket
                        // since it was read; otherwise the current head is kept.
                        if (head != traceInfo) {
                            // swap in the compacted list head
                            UnsafeUtils.compareAndSwapObject(traceCache, traceInfoArrayBaseOffset + i
                                    * traceInfoArrayIndexScale, traceInfo, head);
                        }

                        // break the links
                        if (tail != null) {
                            // Drops any cleared traces that trail the last live trace.
                            if (tail.next != null) {
                                tail.next = null;
                            }
                        }
                    }
                }

                // Grows the histogram so index listSize fits. A list of 8 traces grows the array
                // to 16 entries.
                if (listSize >= listSizeCount.length) {
                    listSizeCount = Arrays.copyOf(listSizeCount, listSize * 2);
                }

                listSizeCount[listSize]++;

                // Yields once traceCollectorYield buckets and traces combined have been scanned
                // since the last yield.
                if (((i - loopIndex) + (total - loopPrevious)) >= traceCollectorYield) { // advance at least by limit
                    loopPrevious = total;
                    loopIndex = i;
                    loopYieldCount++;

                    final long tNano = System.nanoTime();

                    try {
                        // A yield interval of 0 means Thread.yield; any other value sleeps that
                        // many milliseconds.
                        if (traceCollectorIntervalYield == 0)
                            Thread.yield();
                        else
                            Thread.sleep(traceCollectorIntervalYield);
                    }
                    catch (InterruptedException ignored) {
                    }

                    totalYieldNanoTime += (System.nanoTime() - tNano);
                }
            }

            runningFullGC = false;

            gcCount += 1L;

            milliTime = System.currentTimeMillis() - milliTime;

            if (taintingOptions.logTraceCollector()) {
                logFullGC(nonNull, total, cleared, loopYieldCount, totalYieldNanoTime, milliTime,
                        listSizeCount);
            }
        }

        private void logFullGC(int nonNull, int total, int clearedOrCompacted, int yieldCount, long yieldNanotime, long milliTime,
                int[] listSizeCount) {

            // Converts nanoseconds to milliseconds, so 2500000 ns prints as "2.50".
            String totalYieldTime = String.format("%.2f", ((float) yieldNanotime) / (1000 * 1000));

            StringBuilder sb = new StringBuilder(512);
            sb.append("Oceanic");
            sb.append(" debug (LogTraceCollector): ");
            sb.append("full GC cycle ").append(gcCount).append(" for trace cache");
            sb.append(" completed in ").append(milliTime).append("ms over ").append(nonNull).append(" lists; ");
            sb.append(total).append(" traces scanned, ");
            sb.append(clearedOrCompacted).append(" traces ");
            sb.append(runTraceCompaction ? "compacted, " : "cleared, ");
            sb.append(yieldCount).append(" voluntary yields totaling ").append(totalYieldTime).append("ms.  Lists histogram:");

            sb.append("\n    null lists: ").append(listSizeCount[0]);
            // Percentages are relative to the bucket count, not the trace count.
            float percent = ((float) listSizeCount[0] / traceCacheCapacity) * 100;
            sb.append(" (").append(String.format("%.0f", percent)).append("%)");

            for (int i = 1; i < listSizeCount.length; i++) {
                int size = listSizeCount[i];

                if (size != 0) {
                    sb.append("\n    list size ").append(i).append(": ");
                    sb.append(size);
                    percent = ((float) size / traceCacheCapacity) * 100;
                    sb.append(" (").append(String.format("%.0f", percent)).append("%)");
                }
            }

            System.out.println(sb.toString());
        }
    }

    /**
     * Skipped while a full collection is running, so the two never walk the same lists at once.
     * nextReference picks the direction, next or prev.
     */
    private static void runMicroGC(TraceInfo traceInfo, boolean nextReference) {

        // leave the lists to the full collection while it is walking the trace cache
        if (traceCollector == null || !traceCollector.runningFullGC) {
            // clear collected traces along the list in the given direction
            do {
                traceInfo.gc(); // clear this trace info if its object was collected
                traceInfo = nextReference ? traceInfo.next : traceInfo.prev;
            }
            while (traceInfo != null);
        }
    }

    private static void notifyTraceCollectorOfRollOver() {
        if (traceCollector != null) {
            traceCollector.rollOverCount.getAndIncrement();
        }
    }

    private static final class TraceInfo {
        Object taintedObject;

        volatile TraceInfo prev;
        volatile TraceInfo next;

        TaintData[] taintData;
        final int cacheIndex;

        int evictIndex;
        Object snapshot;

        TraceInfo(Object taintedObject, TaintData[] taintData, int cacheIndex, Object snapshot) {
            // taintedObject holds either the object itself or a WeakReference to it, depending on
            // useWeakReferences. Readers must go through getTaintedObject or check the flag.
            this.taintedObject = useWeakReferences ? new WeakReference(taintedObject) : taintedObject;
            this.taintData = taintData;
            this.cacheIndex = cacheIndex;
            this.snapshot = snapshot;
        }

        final Object getTaintedObject() {
            Object obj = taintedObject;
            if (useWeakReferences && obj != null) {
                // get() yields a strong reference, so the object cannot be collected while the
                // caller holds it.
                obj = ((WeakReference)obj).get(); // keep strong
                if (obj == null) // only clear in this case; prevents gc'd traces to showing up downstream
                    clear();
            }

            return obj;
        }

        final void clear() {
            taintedObject = null;
            taintData = null;
            snapshot = null;
        }

        final void clearTaintData() {
            taintData = null;
            snapshot = null;
        }

        final int gc() {
            // Returns 1 when a collected object's trace is cleared; runFullGC adds these up.
            if (useWeakReferences && taintedObject != null && (((WeakReference)taintedObject).get() == null)) {
                clear();
                return 1;
            }

            return 0;
        }
    }

    public static boolean isTainted(Object obj) {
        // An object without an identity hash is reported untainted without a lookup.
        return ObjectHeaderHashcodeAccess.hasIdentityHashcode(obj) && getTaintDataImpl(obj) != null;
    }

    public static TaintData[] getTaintData(Object obj) {
        return ObjectHeaderHashcodeAccess.hasIdentityHashcode(obj) ? getTaintDataImpl(obj) : null;
    }

    private static TaintData[] getTaintDataImpl(Object obj) {
        final TraceInfo traceInfo = getTraceInfoImpl(obj);
        return traceInfo != null ? traceInfo.taintData : null;
    }

    /**
     * Returns the current evict index and advances it, wrapping around at the end of the evict queue.
     */
    private static int nextEvictIndex() {
        int nextEvictIndex, expect;

        do {
            nextEvictIndex = NEXT_EVICTION_INDEX.get();
        }
        // weakCompareAndSet may fail spuriously, so the loop retries. With a queue of 32768, index
        // 32767 is returned and the next index wraps to 0.
        while (!NEXT_EVICTION_INDEX
                .weakCompareAndSet(nextEvictIndex, expect = ((nextEvictIndex + 1 >= evictQueueSize) ? 0
                        : nextEvictIndex + 1)));

        // on a wrap-around, notify the trace collector (if any) of a rollover
        if (useWeakReferences && expect == 0)
            notifyTraceCollectorOfRollOver();

        return nextEvictIndex;
    }

    /**
     * Clears the taint data and snapshot of the given object's trace, if it has one. If the object wasn't a
     * previously tainted object, this method does nothing.
     */
    static void clearTaintData(Object tainted) {
        if (ObjectHeaderHashcodeAccess.hasIdentityHashcode(tainted)) {
            TraceInfo traceInfo = getTraceInfoImpl(tainted);
            if (traceInfo != null)
                traceInfo.clearTaintData();
        }
    }

    /**
     * Set the taint data for the given object by adding a new taint trace for it. If taintData is null, any existing
     * taint data is cleared instead. See also clearTaintData.
     */
    public static void setTaintData(Object tainted, TaintData[] taintData) {
        // A null object is ignored, and null taint data clears any existing taint.
        if (tainted != null) {
            if (taintData != null) {
                addTaintData(tainted, taintData, null);
            }
            else {
                clearTaintData(tainted);
            }
        }
    }

    private static int computeHashIndex(Object obj) {
        final int hash = System.identityHashCode(obj);

        // the top bits of the identity hash select the bucket
        return hash >>> indexShift;
    }

    private static TraceInfo getTraceInfo(Object obj) {
        return ObjectHeaderHashcodeAccess.hasIdentityHashcode(obj) ? getTraceInfoImpl(obj) : null;
    }

    private static TraceInfo getTraceInfoImpl(Object obj) {
        TraceInfo traceInfo;

        // Traces are matched by identity. getTaintedObject clears entries whose objects were
        // collected as the walk passes them.
        for (traceInfo = traceCache[computeHashIndex(obj)]; traceInfo != null; traceInfo = traceInfo.next) {
            if (traceInfo.getTaintedObject() == obj) { // strong reference
                return traceInfo;
            }
        }

        return null;
    }

    /**
     * New traces are pushed at the bucket head, so a lookup finds the newest trace for an object
     * first.
     */
    private static void addTaintData(Object obj, TaintData[] taintInfoToAdd, Object snapshot) {
        final int hash = computeHashIndex(obj);

        final TraceInfo traceInfo = new TraceInfo(obj, taintInfoToAdd, hash, snapshot);
        TraceInfo compare;

        // Push the taint info into the trace cache.
        do {
            compare = traceCache[hash];
            traceInfo.next = compare;

            // Without atomic tracing this is a single plain store; otherwise the CAS below retries
            // until the push lands.
            if (!useAtomicTracing) {
                traceCache[hash] = traceInfo;
                break; // we're done
            }
        }
        while (!UnsafeUtils.compareAndSwapObject(traceCache, traceInfoArrayBaseOffset + hash * traceInfoArrayIndexScale,
                compare, traceInfo));

        // The prev link is set only after the trace is published, keeping the list doubly linked
        // for eviction.
        if (compare != null) {
            compare.prev = traceInfo;
            if (useWeakReferences)
                runMicroGC(compare, true); // true => run trace from head to tail;
        }

        // Each new trace takes the next ring slot. Whatever trace held the slot is evicted, which
        // bounds the live traces to evictQueueSize.
        final int evictIndex = nextEvictIndex();

        // Establish the evict queue entry for the new trace
        final TraceInfo last = evictQueue[evictIndex];
        evictQueue[evictIndex] = traceInfo;
        traceInfo.evictIndex = evictIndex;

        // Follow up to detach it from the trace chain:
        if (last != null) {
            // A non-null prev means the evicted trace is not the bucket head. Cutting the list at
            // its predecessor detaches it together with everything after it.
            final TraceInfo lastPrev = last.prev;
            if (lastPrev != null) {
                lastPrev.next = null;

                if (useWeakReferences)
                    runMicroGC(lastPrev, false); // false => recurse to head
            }
            else { // last evict entry was head: remove now
                // The evicted trace was the bucket head. With atomic tracing the bucket is emptied
                // only if that trace is still the head, so a trace pushed meanwhile is kept.
                final int lastIndex = last.cacheIndex;
                if (useAtomicTracing)
                    UnsafeUtils.compareAndSwapObject(traceCache, traceInfoArrayBaseOffset + lastIndex
                            * traceInfoArrayIndexScale, last, null);
                else
                    traceCache[lastIndex] = null;
            }

            // Clear the evicted TraceInfo's references.
            if (useTraceCollector && last.taintedObject != null) {
                // Evicted traces are cleared only when a collector is in use.
                last.clear();
            }
        }
    }

    /**
     * offset indexes both ref and the trace's taint array, and begin indexes the source taintData.
     * An existing trace is updated in place and re-pushed, so it sits at the head sharing the same
     * taint array and snapshot.
     */
    public static void updateTaintData(byte[] ref, int offset, TaintData[] taintData, int begin, int count) {
        TraceInfo traceInfo = getTraceInfo(ref);
        if (traceInfo !=  null && traceInfo.taintData != null) {
        	if (taintData != null) {
        		System.arraycopy(taintData, begin, traceInfo.taintData, offset, count);
        	} else {
        		// no taint data? then apparently a region of a previously-tainted sequence is now untainted, explicitly
        		// update using null values
        		Arrays.fill(traceInfo.taintData, offset, offset + count, null);
        	}
        	
            // update the ongoing taint trace
            if (traceInfo.snapshot == null) {
                // The snapshot is null when the trace came from setTaintData, so the whole array
                // is captured.
                traceInfo.snapshot = ref.clone();
            }
            else
                System.arraycopy(ref, offset, traceInfo.snapshot, offset, count);

            addTaintData(ref, traceInfo.taintData, traceInfo.snapshot);
        }
        else if (taintData != null) {
        	// if the array was previously untainted:
            TaintData[] trimmed = new TaintData[ref.length];
            System.arraycopy(taintData, begin, trimmed, offset, count);
            addTaintData(ref, trimmed, ref.clone());
        }
    }
    
    /**
     * Same as the byte[] variant, for char arrays.
     */
    public static void updateTaintData(char[] ref, int offset, TaintData[] taintData, int begin, int count) {
        TraceInfo traceInfo = getTraceInfo(ref);
        if (traceInfo !=  null && traceInfo.taintData != null) {
        	if (taintData != null) {
        		System.arraycopy(taintData, begin, traceInfo.taintData, offset, count);
        	} else {
        		// no taint data? then apparently a region of a previously-tainted sequence is now untainted, explicitly
        		// update using null values
        		Arrays.fill(traceInfo.taintData, offset, offset + count, null);
        	}
        	
            // update the ongoing taint trace
            if (traceInfo.snapshot == null) {
                traceInfo.snapshot = ref.clone();
            }
            else
                System.arraycopy(ref, offset, traceInfo.snapshot, offset, count);

            addTaintData(ref, traceInfo.taintData, traceInfo.snapshot);
        }
        else if (taintData != null) {
        	// if the array was previously untainted:
            TaintData[] trimmed = new TaintData[ref.length];
            System.arraycopy(taintData, begin, trimmed, offset, count);
            addTaintData(ref, trimmed, ref.clone());
        }
    }
}
