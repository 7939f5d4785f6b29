/*
 * Supports debugging of memory taint tracking in three ways: self-test checks that report through
 * BuiltInSelfTest.TAINTING, optional trace reports of tainted text written to a file or standard
 * output, and hit/miss counters kept per DataType. initialize derives the tracing flag from the
 * trace options, then the debug flag, then calls resetState, which creates the counters only when
 * tracing is on. The checks, traceUpdate, resetState and toString wrap their work in
 * startTracing/stopTracing, a reentrancy lock where only the call that took the lock releases it.
 * traceUpdate builds each report in a per-thread StringBuilder and can print a stack trace when
 * the traced text contains a configured search string.
 */
package valvirel.core.tainting;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLongArray;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.env.JREInfo;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.utils.ReentrancyLock;

public final class TaintDebugger {
    /**
     * Read once when the class loads, so turning the TAINTING self-test on or off later has no
     * effect here.
     */
    public static final boolean TEST_TAINTING = BuiltInSelfTest.TAINTING.isEnabled();

    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
    /**
     * SimpleDateFormat keeps mutable state between calls, which is why traceUpdate formats under a
     * lock on this instance.
     */
    private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
    /**
     * Initial capacity of each thread's reusable trace buffer; the buffer grows past this as
     * needed and keeps the larger size.
     */
    private static final int MIN_TRACE_BUFFER_LENGTH = 1024;

    /**
     * Null means trace lines go to System.out; configure sets it when a "file=" option opens
     * successfully.
     */
    private static PrintStream TRACE_FILE;
    /**
     * Search strings with the leading token already stripped; stays null when no search option was
     * given.
     */
    private static String[] TRACE_SEARCH_COMMANDS;
    private static boolean traceTainting;
    private static boolean debugTainting;
    /**
     * Indexed first by DebugCounter ordinal, then by DataType ordinal; null unless tracing was
     * enabled at the last resetState.
     */
    private static AtomicLongArray[] debugCounters;

    static {
        // The hint is logged only when the tainting self-test runs on Java 9 or later.
        if(TEST_TAINTING && JREInfo.getHostInfo().isJava9Plus()) {
            ConsoleLogger.getInstance().debug(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST,
                                              "When testing TAINTING use '-XX:-CompactStrings' flag to test UTF16 " +
                                              "tainting");
        }
    }

    /**
     * Ordinals of these constants index the outer debugCounters array, so adding a constant adds a
     * counter array in initCounters.
     */
    private enum DebugCounter {
        /// Hit (taint found) counter
        HIT,
        /// Miss (no taint found) counter
        MISS
    }

    /**
     * Order matters: traceTainting must be set before debugTainting is derived from it and before
     * resetState reads it to decide whether counters exist.
     */
    public static void initialize(TaintingOptions options) {
        boolean taintDataSelfTest = BuiltInSelfTest.TAINTDATA.isEnabled();

        traceTainting = initTracing(options);

        debugTainting = traceTainting || TEST_TAINTING || taintDataSelfTest;
        resetState();
    }

    public static boolean isDebuggingEnabled() {
        return debugTainting;
    }

    public static boolean traceTainting() {
        return traceTainting;
    }

    /**
     * Returns true only when options were given and configure found at least one option that
     * enables tracing; for example ["false"] leaves tracing off.
     */
    private static boolean initTracing(TaintingOptions options) {
        String[] traceOptions = options.traceMemoryTainting();

        if(traceOptions.length > 0) {
            if(!configure(traceOptions)) {
                return false;
            }

            // Tracing and the TAINTDATA self-test are not meant to run together, so the self-test
            // is asked to fail if it is enabled.
            BuiltInSelfTest.TAINTDATA.failIfEnabled(
                    DebugOptionsAgentConfig.TRACE_MEMORY_TAINTING.getShortKey() + " should not be enabled.");

            ConsoleLogger.getInstance().warning(DebugOptionsAgentConfig.TRACE_MEMORY_TAINTING,
                                                "memory tracing enabled");
            return true;
        }
        return false;
    }

    /**
     * Options are handled in order and unknown ones are ignored. "file=path" opens a buffered
     * stream for the trace, "true" (any case) enables tracing to the console, and "?text" enables
     * tracing and records "text" as a search string. For example ["?select", "TRUE"] returns true
     * and leaves TRACE_SEARCH_COMMANDS as {"select"}.
     */
    private static boolean configure(String[] traceOptions) {
        boolean traced = false;
        ArrayList<String> searchStrings = null;

        for(String str : traceOptions) {
            if(str.startsWith("file=")) {
                str = str.substring("file=".length(), str.length());

                try {
                    TRACE_FILE = new PrintStream(new BufferedOutputStream(new FileOutputStream(str)));
                    // Output is buffered, so without this hook lines still in the buffer at normal
                    // JVM exit would never reach the file.
                    Runtime.getRuntime().addShutdownHook(new Thread(new FlushBufferHook()));
                    traced = true;
                }
                catch(FileNotFoundException e) {
                    // A file that cannot be opened only produces a warning; tracing is still
                    // enabled if another option sets traced.
                    ConsoleLogger.getInstance().warning(DebugOptionsAgentConfig.TRACE_MEMORY_TAINTING,
                                                        "error creating file '" + str + "'");
                }
            }
            else if(str.equalsIgnoreCase("true")) {
                traced = true;
            }
            else if(str.startsWith(TraceCommand.SEARCH_TOKEN)) {
                traced = true;
                if(searchStrings == null) {
                    searchStrings = new ArrayList<>();
                }
                // substring(1) drops the one-character SEARCH_TOKEN, so "?abc" is stored as "abc".
                searchStrings.add(str.substring(1, str.length()));
            }
        }

        if(searchStrings != null) {
            TRACE_SEARCH_COMMANDS = searchStrings.toArray(new String[searchStrings.size()]);
        }
        return traced;
    }

    /**
     * Runs at shutdown and flushes whichever stream TRACE_FILE holds at that moment.
     */
    private static final class FlushBufferHook implements Runnable {
        @Override
        public void run() {
            if(TRACE_FILE != null) {
                TRACE_FILE.flush();
            }
        }
    }

    /**
     * Guard used by the equality checks, which are meant only for runs with the TAINTING self-test
     * enabled.
     */
    private static void checkTestingIsEnabled() {
        if(!TEST_TAINTING) {
            BuiltInSelfTest.TAINTING.fail("This must not be called when BIST.TAINTING is not enabled");
        }
    }

    /// Is current thread tracing lock
    private static final ReentrancyLock IS_CURRENT_THREAD_TRACING = new ReentrancyLock();

    /// Starts tracing
    /// @return boolean started
    static boolean startTracing() {
        // Returns true only when this call takes the lock; a nested call sees it held and gets
        // false, so only the outermost caller later releases it in stopTracing.
        if(IS_CURRENT_THREAD_TRACING.isLocked()) {
            /// Tracing is started
            return false;
        }
        else {
            IS_CURRENT_THREAD_TRACING.lock();
            return true;
        }
    }

    /// Stops tracing
    static void stopTracing(boolean started) {
        /// If tracing was started by the caller
        if(started) {
            /// If the tracing lock is held
            if(IS_CURRENT_THREAD_TRACING.isLocked()) {
                /// Stop tracing
                IS_CURRENT_THREAD_TRACING.unlock();
            }
            else {
                /// Lock again so reporting the failure is not traced
                startTracing();
                // Being asked to stop with started true while the lock is not held means start and
                // stop calls were not paired. Runtime.halt ends the JVM without running shutdown
                // hooks, so FlushBufferHook does not run on this path.
                BuiltInSelfTest.TAINTING.fail("unpaired start/stop for tracing");
                /// System halted
                Runtime.getRuntime().halt(1);
            }
        }

    }

    /**
     * Two nulls count as equal; one null or a length difference fails at once. Otherwise
     * characters are compared by index and the first mismatch is reported, so each pair yields at
     * most one report. For example "abc" against "abd" fails once, at index 2.
     */
    private static void testEqualsCommon(CharSequence string1, CharSequence string2) {
        checkTestingIsEnabled();

        if(string1 == null && string2 == null) {
            return;
        }

        if(string1 == null && string2 != null || string1 != null && string2 == null ||
                string1.length() != string2.length()) {
            /// Failed test with equals
            failedTestEquals(string1, string2);
            return;
        }

        for(int i = 0; i < string1.length(); i++) {
            if(string1.charAt(i) != string2.charAt(i)) {
                /// Failed test with equals
                failedTestEquals(string1, string2);
                return;
            }
        }
    }

    /**
     * Checks that newValue begins with all of oldValue and that the last two chars of both arrays
     * match, which the failure message calls the taint pointer. For old length 5 and new length 8,
     * old[0..4] is compared with new[0..4], then old[3] and old[4] with new[6] and new[7]. Each
     * mismatching index is reported separately, because the loop does not stop on failure.
     */
    static void testExpansion(char[] oldValue, char[] newValue) {
        /// Tracing has to stop during the test
        boolean started = startTracing();

        try {
            if(oldValue.length > newValue.length) {
                BuiltInSelfTest.TAINTING.fail("invalid length for oldValue[]/newValue[]");
            }

            for(int i = 0; i < oldValue.length; i++) {
                if(oldValue[i] != newValue[i]) {
                    BuiltInSelfTest.TAINTING.fail("newValue[] does not equal oldValue[]");
                }
            }

            // Arrays shorter than two elements have no trailing pair to compare, so that check is
            // skipped.
            if(oldValue.length  >= 2) {
                if(oldValue[oldValue.length - 2] != newValue[newValue.length - 2] ||
                        oldValue[oldValue.length - 1] != newValue[newValue.length - 1]) {
                    BuiltInSelfTest.TAINTING.fail("invalid taint pointer for oldValue[]/newValue[]");
                }
            }
        }
        finally {
            /// Stop tracing
            stopTracing(started);
        }
    }

    /**
     * Byte variant of the check above, using the last four bytes as the taint pointer. For old
     * length 6 and new length 10, old[2..5] is compared with new[6..9].
     */
    static void testExpansion(byte[] oldValue, byte[] newValue) {
        /// Tracing has to stop during the test
        boolean started = startTracing();

        try {
            if(oldValue.length > newValue.length) {
                BuiltInSelfTest.TAINTING.fail("invalid length for oldValue[]/newValue[]");
            }

            for(int i = 0; i < oldValue.length; i++) {
                if(oldValue[i] != newValue[i]) {
                    BuiltInSelfTest.TAINTING.fail("newValue[] does not equal oldValue[]");
                }
            }

            if(oldValue.length  >= 4) {
                if(oldValue[oldValue.length - 4] != newValue[newValue.length - 4] ||
                        oldValue[oldValue.length - 3] != newValue[newValue.length - 3] ||
                        oldValue[oldValue.length - 2] != newValue[newValue.length - 2] ||
                        oldValue[oldValue.length - 1] != newValue[newValue.length - 1]) {
                    BuiltInSelfTest.TAINTING.fail("invalid taint pointer for oldValue[]/newValue[]");
                }
            }
        }
        finally {
            /// Stop tracing
            stopTracing(started);
        }
    }

    /**
     * Prints string2 first, so for testEquals(expected, actual) the message reads "actual does not
     * equal expected". The text is collected in memory and passed to fail as a single String.
     */
    private static void failedTestEquals(CharSequence string1, CharSequence string2) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bos);

        ps.print("CharSequence '");

        // printManually reads the text through charAt and never calls toString on the sequence.
        printManually(ps, string2);

        ps.print("' does not equal CharSequence '");

        printManually(ps, string1);

        ps.print("'");
        ps.println();
        ps.flush();

        BuiltInSelfTest.TAINTING.fail(new String(bos.toByteArray()));
    }

    /**
     * A null sequence is printed as the word "null" rather than causing an exception.
     */
    private static void printManually(PrintStream ps, CharSequence cs) {
        if(cs == null) {
            /// Print the cs = null
            ps.print("null");
        }
        else {
            /// For each symbol
            for(int i = 0; i < cs.length(); i++) {
                /// Print symbol
                ps.print(cs.charAt(i));
            }
        }
    }

    /**
     * Reports the throwable, then returns an AssertionError that the caller is expected to throw.
     */
    public static AssertionError testFailed(Throwable t) {
        /// Start tracing
        boolean started = startTracing();

        try {
            BuiltInSelfTest.TAINTING.fail(t);
            return new AssertionError("test failed");
        }
        finally {
            /// Stop tracing
            stopTracing(started);
        }
    }

    /**
     * Unlike the Throwable overload, this one throws the AssertionError itself; the finally block
     * still releases the lock first.
     */
    public static AssertionError testFailed(String message) {
        /// Start tracing
        boolean started = startTracing();

        try {
            BuiltInSelfTest.TAINTING.fail(message);
            throw new AssertionError("test failed");
        }
        finally {
            /// Stop tracing
            stopTracing(started);
        }
    }

    public static void testEquals(String expected, String actual) {
        /// Start tracing
        boolean started = startTracing();

        try {
            testEqualsCommon(expected, actual);
        }
        finally {
            /// Stop tracing
            stopTracing(started);
        }
    }

    /**
     * Two null arrays are accepted. When the lengths differ, the failure shows both lengths as
     * text, for example "3" and "2". The elements are still compared by index over expected's
     * length.
     */
    public static void testEquals(String[] expected, String[] actual) {
        /// Start tracing
        boolean started = startTracing();

        try {
            checkTestingIsEnabled();

            if(expected == null && actual == null) {
                return;
            }

            if(expected.length != actual.length) {
                failedTestEquals(Integer.toString(expected.length), Integer.toString(actual.length));
            }

            for(int i = 0; i < expected.length; i++) {
                testEqualsCommon(expected[i], actual[i]);
            }
        }
        finally {
            /// Stop tracing
            stopTracing(started);
        }
    }

    public static void testEquals(StringBuffer expected, StringBuffer actual) {
        /// Start tracing
        boolean started = startTracing();

        try {
            testEqualsCommon(expected, actual);
        }
        finally {
            /// Stop tracing
            stopTracing(started);
        }
    }

    public static void testEquals(StringBuilder expected, StringBuilder actual) {
        /// Start tracing
        boolean started = startTracing();

        try {
            testEqualsCommon(expected, actual);
        }
        finally {
            /// Stop tracing
            stopTracing(started);
        }
    }

    /**
     * Does nothing unless tracing is on. Each message is written while holding the output stream's
     * lock, so the console prefix and the message stay together on one line.
     */
    private static void writeTrace(String message) {
        if(traceTainting) {
            if(TRACE_FILE != null) {
                synchronized(TRACE_FILE) {
                    TRACE_FILE.println(message);
                }
            }
            else {
                synchronized(System.out) {
                    System.out.print("Coralwave debug (" + DebugOptionsAgentConfig.TRACE_MEMORY_TAINTING.getShortKey()
                            + "): ");
                    System.out.println(message);
                }
            }
        }
    }

    /**
     * Drops the old counters and, when tracing is on, creates fresh zeroed ones, all while holding
     * the tracing lock.
     */
    static final void resetState() {
        boolean started = startTracing();

        try {
            debugCounters = null;
            if(traceTainting) {
                initCounters();
            }
        }
        finally {
            stopTracing(started);
        }
    }

    /**
     * Shares the class lock with resetCounters. It replaces both the HIT and MISS arrays at once,
     * each with one slot per DataType, and logs whether this is the first initialisation.
     */
    private static synchronized void initCounters() {
        boolean wasInitialised = (debugCounters != null);

        debugCounters = new AtomicLongArray[DebugCounter.values().length];
        int arrayLength = DataType.values().length;
        debugCounters[DebugCounter.HIT.ordinal()] = new AtomicLongArray(arrayLength);
        debugCounters[DebugCounter.MISS.ordinal()] = new AtomicLongArray(arrayLength);

        ConsoleLogger.getInstance().debug(DebugOptionsAgentConfig.TRACE_MEMORY_TAINTING,
                                          wasInitialised ?
                                          "Re-Initialised Memory-Tainting profiling counters" :
                                          "Initialised Memory-Tainting profiling counters");
    }

    /**
     * Replaces the counters only if the caller's array is still the current one. When several
     * threads see the same overflow, only the first resets; the others get the new array back and
     * retry on it.
     */
    private static synchronized AtomicLongArray resetCounters(AtomicLongArray expected, DebugCounter dc) {
        AtomicLongArray counter = debugCounters[dc.ordinal()];
        if(counter == expected) {
            initCounters();
            counter = debugCounters[dc.ordinal()];
        }
        return counter;
    }

    /**
     * A null taints array counts as a miss. When tracing is off the counters are null and nothing
     * is recorded.
     */
    static void updateIsTaintedStats(DataType dataType, TaintData[] taints) {
        DebugCounter dc = (taints != null) ? DebugCounter.HIT : DebugCounter.MISS;
        AtomicLongArray counter = debugCounters[dc.ordinal()];

        if(counter != null) {
            long newValue = counter.incrementAndGet(dataType.ordinal());
            // counters overflowed: start again with fresh ones
            while(newValue < 0) {
                // incrementAndGet wraps from Long.MAX_VALUE to a negative value. Resetting
                // replaces both arrays, so the other counter kind also restarts at zero, and the
                // retry on a fresh array gives 1, which ends the loop.
                counter = resetCounters(counter, dc);
                newValue = counter.incrementAndGet(dataType.ordinal());
            }
        }
    }

    /**
     * One builder per thread, reused across traceUpdate calls so a report does not allocate a new
     * buffer each time.
     */
    private static final ThreadLocal<StringBuilder> TRACE_BUFFERS = new ThreadLocal<>();

    private static StringBuilder acquireTraceBuilder() {
        StringBuilder traceBuilder = TRACE_BUFFERS.get();
        if(traceBuilder == null) {
            traceBuilder = new StringBuilder(MIN_TRACE_BUFFER_LENGTH);
            TRACE_BUFFERS.set(traceBuilder);
        }
        // Clearing the length keeps the capacity but discards the previous report, so a caller
        // must finish with the builder before acquiring it again.
        traceBuilder.setLength(0);
        return traceBuilder;
    }

    /**
     * Each report contains a timestamp, the quoted text, a marker line, a stats line, and one line
     * for each run of identical TaintData. The report is written as a single message, then checked
     * against the search strings.
     */
    static void traceUpdate(CharSequence seq, TaintData[] taints) {
        /// Tracing has to stop during the operation
        boolean started = startTracing();

        try {
            // Untainted text, marked by a null taints array, and empty text or taints produce no
            // report.
            if(!traceTainting || taints == null) {
                return;
            }

            final int seqLength = seq.length();
            final int taintLength = taints.length;
            if(seqLength == 0 || taintLength == 0) {
                return;
            }

            StringBuilder traceBuilder = acquireTraceBuilder();

            synchronized(TIMESTAMP_FORMAT) {
                traceBuilder.append(TIMESTAMP_FORMAT.format(new Date())).append('\n');
            }
            traceBuilder.append("UPDATED \"").append(seq).append('"');
            traceBuilder.append(LINE_SEPARATOR);
            appendCharInfo(seq, taints, TraceCommand.SPACES_COUNT, traceBuilder);
            traceBuilder.append(LINE_SEPARATOR);
            appendCharStatsImpl(seq, TraceCommand.SPACES_COUNT, traceBuilder, taints);
            traceBuilder.append(LINE_SEPARATOR);
            int offset = 0;
            // Each call appends at most one run and returns where the next run starts, or -1 after
            // the last. For taints [A, A, null, B], the first call appends "0-1" for A and returns
            // 2. The second call skips the null and appends "3-3" for B, then returns -1.
            do {
                offset = appendCharSources(offset, seq, taints, TraceCommand.SPACES_COUNT, traceBuilder);
                traceBuilder.append(LINE_SEPARATOR);
            }
            while(offset >= 0);

            writeTrace(traceBuilder.toString());

            // Only the first search string found in the text triggers output, so a single stack
            // trace is printed even when several strings match.
            if(TRACE_SEARCH_COMMANDS != null) {
                String seqString = seq.toString();
                for(String command : TRACE_SEARCH_COMMANDS) {
                    if(seqString.contains(command)) {
                        // The TraceCommand is created here, so the printed stack shows the call
                        // path that led to this update, under the header "TRACE".
                        new TraceCommand(command).printStackTrace(TRACE_FILE != null ? TRACE_FILE : System.out);
                        break;
                    }
                }
            }
        }
        finally {
            /// Stop tracing
            stopTracing(started);
        }
    }

    private static void appendPadding(int size, StringBuilder traceBuilder) {
        for(int i = 0; i < size; i++) {
            traceBuilder.append(' ');
        }
    }

    /**
     * Appends one marker per non-zero char: '^' where a TaintData is present, '-' where it is
     * null, and '_' past the end of taints. For "ab\0c" with taints [T, null], the result is
     * "^-_", since the zero char is skipped and index 3 is past the end.
     */
    private static void appendCharInfo(CharSequence seq, TaintData[] taints, int padding, StringBuilder traceBuilder) {
        final int seqLength = seq.length();
        traceBuilder.ensureCapacity(seqLength + padding);
        appendPadding(padding, traceBuilder);

        final int taintLength = (taints != null) ? taints.length : 0;

        for(int i = 0; i < seqLength; i++) {
            // zero chars are skipped
            if(seq.charAt(i) != '\0') {
                if(i < taintLength) {
                    traceBuilder.append(taints[i] == null ? '-' : '^');
                }
                else {
                    traceBuilder.append('_');
                }
            }
        }
    }

    /**
     * Capacity is the builder capacity for StringBuilder and StringBuffer, and the length
     * otherwise. The taints length follows after a slash, for example "capacity: 16/3". Types that
     * DataType.getType does not recognise show "unsupported" in place of the hit/miss counts.
     */
    private static void appendCharStatsImpl(CharSequence seq, int padding, StringBuilder traceBuilder,
                                            TaintData[] taints) {
        appendPadding(padding, traceBuilder);

        final int seqLength = seq.length();
        traceBuilder.append("STATS:\t");
        int capacity = seqLength;
        DataType dataType = DataType.getType(seq);
        if(dataType != null) {
            switch(dataType) {
                case STRINGBUILDER:
                    capacity = ((StringBuilder)seq).capacity();
                    break;
                case STRINGBUFFER:
                    capacity = ((StringBuffer)seq).capacity();
                    break;
                default:
                    break;
            }
        }
        traceBuilder.append(dataType).append(", capacity: ").append(capacity);
        if(taints != null) {
            traceBuilder.append('/').append(taints.length);
        }
        traceBuilder.append(", traces hit/miss: ");
        if(dataType != null) {
            // The counters exist here because traceUpdate returns early unless tracing is on, and
            // resetState creates the counters whenever tracing is on.
            traceBuilder.append(debugCounters[DebugCounter.HIT.ordinal()].get(dataType.ordinal()));
            traceBuilder.append('/');
            traceBuilder.append(debugCounters[DebugCounter.MISS.ordinal()].get(dataType.ordinal()));
        }
        else {
            traceBuilder.append("unsupported");
        }
    }

    /// Appends chars sources to StringBuilder from offset
    /// @return int offset
    private static int appendCharSources(int offset, CharSequence seq, TaintData[] taints, int padding,
                                         StringBuilder traceBuilder) {
        /// If TaintData[] taints is not null
        if(taints != null) {
            /// Start source index
            int startIndex = 0;
            /// Previous source
            TaintData prevSource = null;

            /// For offset to taints.length
            for(int i = offset; i < taints.length; i++) {
                /// Current source is the source with index i
                TaintData currentSource = taints[i];
                /// If current source is changed
                if(currentSource != prevSource) {
                    /// If previous source is  not null
                    if(prevSource != null) {
                        /// Append string from start source index to current source index minus one
                        appendCharSource(traceBuilder, startIndex, i - 1, prevSource, padding);
                        // Returning the index of the first element after the run lets the caller
                        // resume there; runs of null entries are skipped without output.
                        return i;
                    }
                    /// Set start source index and previous source
                    startIndex = i;
                    prevSource = currentSource;
                }
            }

            /// If previous source is not null
            if(prevSource != null) {
                /// Append string from start source index to the last source index
                appendCharSource(traceBuilder, startIndex, taints.length - 1, prevSource, padding);
            }
        }
        // -1 tells the caller that no runs remain, and is also returned when taints is null.
        return -1;
    }

    /// Appends source string from start index to last index
    private static void appendCharSource(StringBuilder traceBuilder, int startIndex, int lastIndex, TaintData source,
                                         int padding) {
        /// Append padding
        appendPadding(padding, traceBuilder);
        // Both indexes are inclusive, so a run covering a single char prints as "3-3".
        traceBuilder.append(startIndex).append('-').append(lastIndex);
        traceBuilder.append(" \t").append(source.toString());
    }

    /**
     * Used only to capture the call stack when it is created. The overridden toString makes
     * "TRACE" the header line of the printed trace.
     */
    private static final class TraceCommand
            extends Throwable {
        /**
         * Must stay one character long, because configure strips exactly one leading character
         * from each search option.
         */
        static final String SEARCH_TOKEN = "?";
        /**
         * Nine spaces matches the width of the prefix UPDATED followed by a space and a quote, so
         * the marker line lines up under the quoted characters.
         */
        static final int SPACES_COUNT = 9;

        private final String command;

        private TraceCommand(String command) {
            this.command = command;
        }

        @Override
        public void printStackTrace(PrintStream s) {
            super.printStackTrace(s);
        }

        @Override
        public String toString() {
            return "TRACE";
        }
    }

    /// Gets String value of TaintData
    /// @return String
    static String toString(TaintData source) {
        /// Start tracing
        boolean started = startTracing();

        try {
            // The string conversion runs while holding the tracing lock, and that lock is released
            // in the finally block even if toString throws.
            return source.source.toString();
        }
        /// Stop tracing
        finally {
            stopTracing(started);
        }
    }
}
