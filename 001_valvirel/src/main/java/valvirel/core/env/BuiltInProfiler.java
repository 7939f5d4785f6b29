/*
 * Profiles agent classes by rewriting their bytecode with ASM as they load, so that each method
 * calls static hooks on the trampoline class at entry, exit, exceptional exit, throw, catch,
 * monitor entry and allocation. The hooks add to per-method ExecStats counters that live in a
 * shared stats array. configure parses a comma-separated command from a system property, then sets
 * static filters and orderings and registers a shutdown-hook reporter, an optional periodic
 * reporter thread and, for +exec, the transformer. Each Report swaps the stats array for zeroed
 * copies under STATS_LOCK and prints ranked execution rows, heap rows and thread dumps. Heap rows
 * come from a HeapWalker that crawls objects registered by newRef and the static fields of
 * valvirel classes.
 */
package valvirel.core.env;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.RecompilerClassWriter;
import valvirel.core.trampolines.ProfilerTrampoline;
import valvirel.core.utils.ReflectUtilsHostSpecific;

/**
 * A light-weight bytecode instrumenting profiler built-in to the Oceanic Agent Runtime.
 * 
 **/
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class BuiltInProfiler implements ClassFileTransformer, Opcodes, Runnable {
    //
    // NOTES:
    // - we only instrument classes that are defined by the agent. we do not profile application classes
    // - we do not instrument classes that are being redefined or retransformed

    private static final Class[] HEAP_EXCLUDE_CLASSES = new Class[] { Boolean.class, Byte.class, Short.class,
            Character.class, Integer.class, Float.class, Long.class, Double.class, Class.class, ClassLoader.class,
            Method.class, Field.class, Constructor.class, Reference.class, ValvirelReference.class };

    // Name prefixes of classes whose declared instance fields addStats follows; other classes in
    // an object's superclass chain are passed over, but the chain is still climbed; "renlera" has
    // no dot, so it matches any name beginning with those letters.
    private static final String[] HEAP_INCLUDE_PACKAGES = new String[] { "java.", "com.sun.", "sun.", "javax.",
            "valvirel.", "renlera" };

    // Prefix for the warning, error and debug lines written to System.err and to the log.
    private static final String AGENT_NAME = "Oceanic Agent";

    // Read once when the class initializes; null leaves profiling off entirely, and the raw string
    // is echoed in every report header.
    private static final String COMMMAND = System.getProperty("com.waratek.BuiltInProfiler");

    // Report headers print seconds since this moment, e.g. a report taken 90500 ms later shows
    // "@90.50 seconds".
    private static final long PROFILING_EPOCH = System.currentTimeMillis();

    // Used when the command has no "*N" token.
    private static final int DEFAULT_REPORT_SIZE = 100; // max. methods per report

    //
    // CONFIGURATION
    //

    private static final int STATS_GROWTH_INCREMENT = 1024; // dynamically grow exec stats array
    // ExecStats construction and the Report swap both take this lock, so a slot is never handed
    // out into an array that is being replaced.
    private static final Object STATS_LOCK = new Object(); // guards the stats array and the live reference list
    // Internal (slash) name targeted by every injected INVOKESTATIC; transform skips classes with
    // this prefix, and addRootRefs skips them after converting to dots.
    private static final String PROFILER_TRAMPOLINE_CLASS_NAME = "valvirel/core/trampolines/ProfilerTrampoline";
    // Zero for the shutdown-hook and transformer instances; a positive value makes run loop
    // instead of reporting once.
    private final int reportPeriodInMS;
    // Row limit handed to Report.print; zero on the transformer instance, which never reports.
    private final int reportSize;

    // filters
    private static boolean dedup; // skip samples whose caller is a "valvirel." class
    // Set by "?trace"; time then prints one "entered" line for every instrumented call.
    private static boolean trace; // log when a method of interest is entered
    // Stays -1 until the first dedup check calibrates it; after that it is the fixed depth passed
    // to getCallerClass.
    private static int dedupCallerIndex = -1; // stack index of the caller of the instrumented method
    // Entries are slash-form prefixes from normalizeJavaName; null when no "-" token was given,
    // which turns the check off.
    private static String[] excludeList; // exclude any package[prefix] in this list
    // Also slash-form; null when no plain token was given, in which case every class that is not
    // excluded passes.
    private static String[] includeList; // exclude any package[prefix] not in this list

    // output
    private static PrintStream log;
    private static boolean verboseStats; // print exec stats with parameters; heap stats with fields

    // one-time initialization
    private static boolean initialized;
    // Kept for heap walking: getAllLoadedClasses supplies the static roots and getObjectSize the
    // byte counts.
    private static Instrumentation instrumentAPI;
    // Latches once the trampoline class is found and its implementation is installed; read and
    // written only inside the synchronized isTrampolineReady and its helper.
    private static boolean trampolineLoaded;

    // time formatter
    private static SimpleDateFormat hourMinSecondFormat;

    // method execution and timing stats (all though top-level BIP report)
    private static boolean execProfilingEnabled;
    // Number of slots handed out so far, which is also the next free index in stats; a Report
    // copies only this many entries.
    private static int nextStats;
    /**
     * A volatile method execution stats array, swapped with reset state on every report.
     */
    private static volatile ExecStats[] stats;
    // Comparator for execution rows; configure falls back to ExecOrdering when no "?" ordering
    // token selects one.
    private static Ordering execOrdering;

    // heap allocation size and frequency stats (also through top-level BIP report)
    static final class ValvirelReference extends WeakReference {
        /**
         * Link to the previously registered reference; the newest reference is always the list
         * head.
         */
        private ValvirelReference next;

        /**
         * Each construction pushes the new reference onto the head of liveValvirelRefs under
         * STATS_LOCK; because the reference is weak, tracked objects can still be collected, and
         * ReferenceWalker later drops the cleared entries.
         */
        ValvirelReference(Object referent) {
            super(referent);
            synchronized (STATS_LOCK) {
                next = liveValvirelRefs;
                liveValvirelRefs = this;
            }
        }
    }

    // Set by "+heap"; it gates both the heap section of reports and the newRef call that
    // MethodTransformer adds to constructors.
    private static boolean heapProfilingEnabled;
    // Newest-first singly linked list; ReferenceWalker detaches it while scanning and splices the
    // survivors back afterwards.
    private static ValvirelReference liveValvirelRefs; // protect with STATS_LOCK
    // "?size" or "?objects" sets this directly; "+heap" fills in size ordering only if neither was
    // given earlier in the command.
    private static Ordering heapOrdering;

    // thread dump state (also included in the top-level BIP report)
    private static boolean stackProfilingEnabled;
    // True asks for ThreadMXBean ThreadInfo dumps instead of Thread.getAllStackTraces;
    // printThreadStats still falls back when the dump yields no threads.
    private static boolean tryDumpAllThreads;

    //
    // INITIALIZATION
    //

    /**
     * Configure our one-time initialization (called from agent initialization). Loads a BuiltInProfiler command string to further initialize our
     * profiler, and registers any requested bytecode transformers.
     **/
    public static void initialize(Instrumentation instrumentAPI) {
        // Later calls return at once, so the property is parsed and hooks are registered at most
        // once.
        if (initialized) {
            return;
        } else if (COMMMAND != null) {
            try {
                // Tokens before a rejected one may already have set static flags, but stats, the
                // reporters and the transformer are set up only after the whole loop succeeds, so
                // a rejected command registers nothing.
                configure(COMMMAND, instrumentAPI); // throws if any part of the configuration is invalid
            } catch (IllegalArgumentException e) {
                // The exception message is the offending token, so the warning names it.
                System.err.println(AGENT_NAME + " warning: invalid " + BuiltInProfiler.class.getSimpleName()
                        + " command '" + e.getMessage() + "'");
            } catch (Throwable t) {
                // Any other failure is printed rather than rethrown, so agent start-up carries on
                // without profiling.
                new AssertionError(t).printStackTrace();
            }
        }
        // Set even when configuration failed, so a later call does not parse the property again.
        initialized = true;
        BuiltInProfiler.instrumentAPI = instrumentAPI;
    }

    // Applies the tokens in order, later ones overriding earlier ones for the same setting, and
    // returns whether any token was seen; e.g.
    // "+exec,+heap,?objects,@30,*20,valvirel.core.,-valvirel.core.env." enables exec and heap
    // stats ranked by object count, reports every 30 seconds with at most 20 rows, includes
    // "valvirel/core/" and excludes "valvirel/core/env/".
    private static boolean configure(String command, Instrumentation instrumentation) {
        // configure from the -Dcom.waratek.BuiltInProfiler command string
        String[] toks = command.split(",");
        // Becomes true as soon as any token has been handled, whatever its kind.
        boolean enabled = false;
        int reportPeriod = 0;
        int reportSize = DEFAULT_REPORT_SIZE;
        ArrayList excludeNames = new ArrayList();
        ArrayList includeNames = new ArrayList();

        for (String tok : toks) {
            if (tok.startsWith("file=")) {
                try {
                    // Opens the named file for writing, replacing its contents; any failure is
                    // reported as an invalid token.
                    String filename = tok.substring("file=".length(), tok.length());
                    FileOutputStream fos = new FileOutputStream(filename);
                    log = new PrintStream(fos);
                } catch (Exception e) {
                    throw new IllegalArgumentException(tok);
                }
            }
            // filters
            else if (tok.startsWith("?")) {
                // A later ordering token replaces an earlier one, e.g. "?exit,?max" ranks by
                // maximum time.
                if (tok.equals("?exit")) {
                    execOrdering = new ExitOrdering();
                } else if (tok.equals("?error")) {
                    execOrdering = new ErrorOrdering();
                } else if (tok.equals("?exec")) {
                    execOrdering = new ExecOrdering();
                } else if (tok.equals("?throw")) {
                    execOrdering = new ThrowOrdering();
                } else if (tok.equals("?catch")) {
                    execOrdering = new CatchOrdering();
                } else if (tok.equals("?time")) {
                    execOrdering = new TimeOrdering();
                } else if (tok.equals("?avg")) {
                    execOrdering = new AverageTimeOrdering();
                } else if (tok.equals("?max")) {
                    execOrdering = new MaxTimeOrdering();
                } else if (tok.equals("?dedup")) {
                    dedup = true; // skip samples whose caller is a valvirel.* class
                } else if (tok.equals("?size")) {
                    heapOrdering = new HeapSizeOrdering();
                } else if (tok.equals("?objects")) {
                    heapOrdering = new HeapObjectCountOrdering();
                } else if (tok.equals("?trace")) {
                    trace = true; // debug logging
                } else {
                    throw new IllegalArgumentException(tok);
                }
            }
            // stats, log options
            else if (tok.startsWith("+")) {
                // "+thread" after "+threadinfo" switches the ThreadInfo dump off again, since each
                // token assigns tryDumpAllThreads.
                if (tok.equals("+desc") || tok.equals("+descriptor") || tok.equals("+verbose")) {
                    verboseStats = true;
                } else if (tok.equals("+exec")) {
                    execProfilingEnabled = true;
                } else if (tok.equals("+heap")) {
                    heapProfilingEnabled = true;
                    if (heapOrdering == null) {
                        heapOrdering = new HeapSizeOrdering(); // sort by size if unspecified
                    }
                } else if (tok.equals("+thread") || tok.equals("+threads")) {
                    stackProfilingEnabled = true;
                    tryDumpAllThreads = false;
                } else if (tok.equals("+threadinfo") || tok.equals("+threadinfos")) {
                    stackProfilingEnabled = true;
                    tryDumpAllThreads = true;
                } else {
                    throw new IllegalArgumentException(tok);
                }
            }
            // other options
            else if (tok.startsWith("@")) {
                // "@N" is a period in seconds, e.g. "@60" reports every minute; zero or less
                // leaves only the shutdown report.
                try {
                    reportPeriod = Integer.parseInt(tok.substring(1, tok.length()));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(tok);
                }
            } else if (tok.startsWith("*")) {
                // "*N" caps the rows per report section, e.g. "*10".
                try {
                    reportSize = Integer.parseInt(tok.substring(1, tok.length()));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(tok);
                }
            }
            // method filters
            else if (tok.startsWith("-")) {
                // Dots become slashes so prefixes match the internal names transform receives,
                // e.g. "-valvirel.core.env." becomes "valvirel/core/env/".
                excludeNames.add(normalizeJavaName(tok.substring(1, tok.length())));
            } else {
                // Any token without a recognised lead character counts as an include prefix.
                includeNames.add(normalizeJavaName(tok));
            }

            enabled = true;
        }

        if (enabled) {
            // init our key data structures
            System.err.println(AGENT_NAME + " warning (" + BuiltInProfiler.class.getSimpleName()
                    + "): profiling enabled for command=" + command);
            // Initial capacity of 1024 slots; ExecStats grows it by the same step when it fills
            // up.
            stats = new ExecStats[STATS_GROWTH_INCREMENT];
            hourMinSecondFormat = new SimpleDateFormat("HH:mm:ss");

            // output and filter defaults
            if (log == null) {
                log = System.out;
            }
            // Without an ordering token, execution rows rank by exits plus errors.
            execOrdering = (execOrdering != null) ? execOrdering : new ExecOrdering();
            if (excludeNames.size() > 0) {
                excludeList = (String[]) excludeNames.toArray(new String[0]);
            }
            if (includeNames.size() > 0) {
                includeList = (String[]) includeNames.toArray(new String[0]);
            }

            // register our reporters and transformers
            Runtime.getRuntime().addShutdownHook(new Thread(new BuiltInProfiler(reportSize)));
            // The shutdown hook registered just above always gives one final report; a positive
            // period adds a daemon reporter, which never keeps the JVM alive.
            if (reportPeriod > 0) {
                Thread t = new Thread(new BuiltInProfiler(reportPeriod, reportSize));
                t.setDaemon(true);
                t.start();
            }
            // The transformer is registered only for "+exec"; without it no method is rewritten,
            // newRef is never called and heap stats cover only the static roots.
            if (execProfilingEnabled) {
                instrumentation.addTransformer(new BuiltInProfiler());
            }
        }
        return enabled;
    }

    // Called from each transform; it returns false until the trampoline class can be found through
    // the boot loader, loaded without initializing it, and then installs the implementation once
    // and latches.
    private static synchronized boolean isTrampolineReady() {
        if (trampolineLoaded) {
            return true;
        }
        // A class loaded before this succeeds is returned unchanged, and since redefinitions are
        // skipped it is never instrumented later.
        try {
            Class c = Class.forName(PROFILER_TRAMPOLINE_CLASS_NAME.replace('/', '.'), false, null);
            if (c == BuiltInProfiler.class) {
                return (trampolineLoaded = true);
            }
        } catch (ClassNotFoundException cnfe) {
            return false; // wait for the required runtime class to load
        }

        // install our implementation behind the trampoline
        return initializeInstalledTrampolineClass(BuiltInProfiler.class.getClassLoader());
    }

    // Loads ProfilerTrampolineImpl through the given loader without initializing it, opens its
    // no-argument constructor and creates one instance, which is then dropped; anything that makes
    // it reachable happens during that construction or class initialization. A failure becomes an
    // InternalError that leaves transform, because the readiness check runs before transform's try
    // block.
    private static boolean initializeInstalledTrampolineClass(ClassLoader bootClassLoader) {
        try {
            Class c = Class.forName(ProfilerTrampolineImpl.class.getName(), false, bootClassLoader);
            Constructor ix = c.getDeclaredConstructor();
            ix.setAccessible(true);
            ix.newInstance();
            return (trampolineLoaded = true);
        } catch (Throwable e) {
            InternalError ie = new InternalError();
            ie.initCause(e);
            throw ie;
        }
    }

    // Each Impl override forwards its arguments unchanged to the static hook with the same base
    // name, e.g. exitImpl to exit.
    public static final class ProfilerTrampolineImpl extends ProfilerTrampoline {
        protected long timeImpl(int methodId) {
            return BuiltInProfiler.time(methodId);
        }

        protected void syncImpl(int methodId) {
            BuiltInProfiler.sync(methodId);
        }

        protected void exitImpl(int methodId, long startTime) {
            BuiltInProfiler.exit(methodId, startTime);
        }

        protected void athrowImpl(int methodId) {
            BuiltInProfiler.athrow(methodId);
        }

        protected void caughtImpl(int methodId) {
            BuiltInProfiler.caught(methodId);
        }

        protected void newedImpl(int methodId) {
            BuiltInProfiler.newed(methodId);
        }

        protected void errorImpl(int methodId, long startTime) {
            BuiltInProfiler.error(methodId, startTime);
        }

        protected void newRefImpl(Object o) {
            BuiltInProfiler.newRef(o);
        }
    }

    //
    // STATS
    //

    private static abstract class Ordering implements Comparator {
        /**
         * Every subclass returns the second value minus the first, so sorting puts the largest
         * value at rank 1.
         */
        public abstract int compare(Object o1, Object o2);
    }

    // Selected by "?exit"; counts normal and exceptional exits alike, since commonExit increments
    // exitCount for both.
    private static final class ExitOrdering extends Ordering {
        public int compare(Object o1, Object o2) {
            ExecStats m1 = (ExecStats) o1;
            ExecStats m2 = (ExecStats) o2;
            return m2.exitCount - m1.exitCount;
        }
    }

    // Selected by "?error"; ranks by exits through the method-wide error handler.
    private static final class ErrorOrdering extends Ordering {
        public int compare(Object o1, Object o2) {
            ExecStats m1 = (ExecStats) o1;
            ExecStats m2 = (ExecStats) o2;
            return m2.errorCount - m1.errorCount;
        }
    }

    // Default ranking: exitCount plus errorCount, the same sum as execCount.
    private static final class ExecOrdering extends Ordering {
        public int compare(Object o1, Object o2) {
            ExecStats m1 = (ExecStats) o1;
            ExecStats m2 = (ExecStats) o2;
            return (m2.exitCount + m2.errorCount) - (m1.exitCount + m1.errorCount);
        }
    }

    // Compares whole microseconds, e.g. o1 at 2,500,000 ns and o2 at 1,000,000 ns give 1000 - 2500
    // = -1500, which places o1 first.
    private static final class TimeOrdering extends Ordering {
        public int compare(Object o1, Object o2) {
            ExecStats m1 = (ExecStats) o1;
            ExecStats m2 = (ExecStats) o2;
            return (int) ((m2.execTimeNs / 1000) - (m1.execTimeNs / 1000));
        }
    }

    // Selected by "?catch"; counts entries into the method's own catch handlers.
    private static final class CatchOrdering extends Ordering {
        public int compare(Object o1, Object o2) {
            ExecStats m1 = (ExecStats) o1;
            ExecStats m2 = (ExecStats) o2;
            return m2.catchCount - m1.catchCount;
        }
    }

    // Selected by "?throw"; counts ATHROW instructions executed in the method.
    private static final class ThrowOrdering extends Ordering {
        public int compare(Object o1, Object o2) {
            ExecStats m1 = (ExecStats) o1;
            ExecStats m2 = (ExecStats) o2;
            return m2.throwCount - m1.throwCount;
        }
    }

    // Scales the millisecond difference by 100000 so fractions survive the int cast, e.g. 0.20 ms
    // against 0.25 ms gives -5000; differences below 0.00001 ms compare as equal.
    private static final class AverageTimeOrdering extends Ordering {
        public int compare(Object o1, Object o2) {
            ExecStats m1 = (ExecStats) o1;
            ExecStats m2 = (ExecStats) o2;
            return (int) (100000 * (m2.avgTimeMs() - m1.avgTimeMs()));
        }
    }

    // Same scaling as AverageTimeOrdering, applied to the longest single call.
    private static final class MaxTimeOrdering extends Ordering {
        public int compare(Object o1, Object o2) {
            ExecStats m1 = (ExecStats) o1;
            ExecStats m2 = (ExecStats) o2;
            return (int) (100000 * (m2.maxTimeMs() - m1.maxTimeMs()));
        }
    }

    /**
     * Stats for a individual method we are profiling.
     */
    static final class ExecStats {
        /**
         * Internal name with slashes as ASM reports it; classDotName converts it for printing.
         */
        final String classSlashName; // Java class name
        final String methodName; // Java method name
        final String methodDesc; // JVM descriptor for result and parameter types; ONLY verbose stats

        // slot into stats[]
        final int slot;

        // stats that are reset each cycle and sampled by the profiler
        int exitCount;
        /**
         * error goes through commonExit before adding here, so a method that exits once normally
         * and once by exception shows exitCount 2 and errorCount 1.
         */
        int errorCount;
        int throwCount;
        int catchCount;
        int syncCount;
        int newedCount;
        /**
         * Sum of call durations, with exceptional exits included.
         */
        long execTimeNs;
        /**
         * Longest single duration seen in the current report period.
         */
        long maxTimeNs;

        /**
         * Registers itself in stats under STATS_LOCK and keeps its slot for life, since
         * instrumented code carries the slot as a constant; e.g. when all 1024 slots are used, the
         * next construction copies into a 2048-slot array and takes slot 1024.
         */
        ExecStats(String classSlashName, String methodName, String methodDesc) {
            this.classSlashName = classSlashName;
            this.methodName = methodName;
            this.methodDesc = methodDesc;
            synchronized (STATS_LOCK) {
                if (nextStats == stats.length) {
                    // allocate a new stats array and dup what we have
                    ExecStats newStats[] = new ExecStats[stats.length + STATS_GROWTH_INCREMENT];
                    System.arraycopy(stats, 0, newStats, 0, stats.length);
                    stats = newStats; // replace the volatile array
                }
                slot = nextStats++;
                stats[slot] = this;
            }
        }

        /**
         * Copies names and slot while the counters start at zero; unlike the public constructor it
         * does not register a new slot.
         */
        private ExecStats(ExecStats em) {
            this.classSlashName = em.classSlashName;
            this.methodName = em.methodName;
            this.methodDesc = em.methodDesc;
            this.slot = em.slot;
        }

        // a fresh copy with the same identity and slot, but zeroed stats
        ExecStats reset() {
            return new ExecStats(this);
        }

        /**
         * The default ExecOrdering key; a row is printed only when this is above zero.
         */
        int execCount() {
            return exitCount + errorCount;
        }

        int exitCount() {
            return exitCount;
        }

        int errorCount() {
            return errorCount;
        }

        int throwCount() {
            return throwCount;
        }

        int catchCount() {
            return catchCount;
        }

        int syncCount() {
            return syncCount;
        }

        int newCount() {
            return newedCount;
        }

        /**
         * Truncates, e.g. 2,999,999 ns gives 2.
         */
        int execTimeMs() {
            return (int) (execTimeNs / 1000000);
        }

        /**
         * Divides total time by exitCount, e.g. 3,000,000 ns over 2 exits gives 1.5 ms; no exits
         * or no time gives 0.0.
         */
        double avgTimeMs() {
            double count = exitCount;
            double totalTime = execTimeNs;
            return (count > 0 && totalTime > 0) ? (totalTime / count / 1000000) : 0.0;
        }

        /**
         * Converts without truncation, e.g. 1,250,000 ns gives 1.25.
         */
        double maxTimeMs() {
            return ((double) maxTimeNs / 1000000);
        }

        /**
         * The verbose form appends the JVM descriptor, e.g. "r.c.env.Foo.run(I)V" rather than
         * "r.c.env.Foo.run".
         */
        String getDescription() {
            return verboseStats ? (getShortDesc().append(methodDesc).toString()) : getShortDesc().toString();
        }

        private StringBuilder getShortDesc() {
            return new StringBuilder(shortenOurPackageNames(classDotName())).append('.').append(methodName);
        }

        String classDotName() {
            return classSlashName.replace('/', '.');
        }
    }

    //
    // OUR METHOD HOOKS
    // - called via instrumented code in transform()
    //

    public static long time(int id) { // generate current clock time
        // The returned nanoTime is what the injected code stores as the start time and later
        // passes back to exit or error.
        if (trace) {
            trace(id);
        }
        return System.nanoTime();
    }

    // Locks on log so concurrent "entered" lines do not interleave; it reads the current stats
    // array, so the slot's names survive any swap.
    private static void trace(int id) {
        ExecStats m = stats[id];
        synchronized (log) {
            log.print(AGENT_NAME + " debug (" + BuiltInProfiler.class.getSimpleName() + "): entered ");
            log.print(m.classDotName());
            log.print(".");
            log.print(m.methodName);
            if (verboseStats) {
                log.print(m.methodDesc);
            }
            log.println();
        }
    }

    // Both synchronized-method entry and MONITORENTER land here; with "?dedup", calls made from
    // valvirel callers are not counted.
    public static void sync(int id) {
        if (!dedup || !dedupCaller()) {
            stats[id].syncCount++;
        }
    }

    // The end time is taken before the dedup stack walk, so the walk is not added to the measured
    // duration.
    public static void exit(int id, long start_time) {
        long end_time = System.nanoTime();
        if (!dedup || !dedupCaller()) {
            commonExit(id, start_time, end_time);
        }
    }

    // athrow, caught and newed are never filtered by dedup; they count every event.
    public static void athrow(int methodId) {
        stats[methodId].throwCount++;
    }

    public static void caught(int methodId) {
        stats[methodId].catchCount++;
    }

    public static void newed(int methodId) {
        stats[methodId].newedCount++;
    }

    // The end time is taken first, as in exit; an exceptional exit adds its duration through
    // commonExit and then bumps errorCount.
    public static void error(int id, long start_time) {
        long end_time = System.nanoTime();
        if (!dedup || !dedupCaller()) {
            ExecStats m = commonExit(id, start_time, end_time);
            if (m != null) {
                m.errorCount++;
            }
        }
    }

    // Called with this at every return of an instrumented constructor when heap profiling is on;
    // the new reference is reachable only through the live list.
    public static void newRef(Object o) // track a newly constructed object for heap profiling
    {
        new ValvirelReference(o);
    }

    // --------------------------------------------------------------------------------------------------------
    private static ExecStats commonExit(int id, long start_time, long end_time) {
        // Reads the current array, so a call that started before a Report swap is counted in full
        // in the new period; e.g. start 1,000 ns and end 4,500 ns add 3,500 to execTimeNs and set
        // maxTimeNs if it was below 3,500.
        ExecStats m = stats[id];
        m.exitCount++;
        long exec_time = end_time - start_time;
        m.execTimeNs += exec_time;
        if (exec_time > m.maxTimeNs) {
            m.maxTimeNs = exec_time;
        }
        return m;
    }

    // After calibration each check costs one getCallerClass at a fixed depth; the first check
    // calibrates instead.
    private static boolean dedupCaller() {
        if (dedupCallerIndex >= 0) {
            return dedupCaller(ReflectUtilsHostSpecific.getCallerClass(dedupCallerIndex));
        } else {
            return calibrateDedupCaller();
        }
    }

    // A null class is never deduplicated; e.g. "valvirel.core.Foo" matches while "renlera.Foo"
    // does not.
    private static boolean dedupCaller(Class c) {
        return (c != null) ? c.getName().startsWith("valvirel.") : false;
    }

    // Scans at most 16 frames: it first finds a BuiltInProfiler frame, then passes over further
    // profiler and trampoline frames until the first other class (the instrumented method), and
    // tests the frame after it; e.g. with the profiler at 2, the trampoline at 3 and the method at
    // 4, the caller read at 5 is tested.
    private static boolean calibrateDedupCaller() {
        // find the first stack frame above the profiler and trampoline frames (the instrumented method);
        // the frame after it is the caller we check
        boolean bipStackIndexProven = false;
        boolean nextCallerIsNotBIPOrTrampoline = false;
        Class caller = null;
        for (int i = 0; i < 16; i++) {
            caller = ReflectUtilsHostSpecific.getCallerClass(i);
            if (bipStackIndexProven) {
                if (nextCallerIsNotBIPOrTrampoline) {
                    // Stores one less than the index just read, because later lookups are made
                    // from dedupCaller, which sits one frame nearer the top of the stack than this
                    // method.
                    dedupCallerIndex = (i - 1); // no need to recalibrate ever; index caller we want next time
                    return dedupCaller(caller);
                } else if (caller != null
                        && caller != BuiltInProfiler.class
                        && !ProfilerTrampoline.class.isAssignableFrom(caller)) {
                    nextCallerIsNotBIPOrTrampoline = true;
                }
            } else if (caller == BuiltInProfiler.class) {
                bipStackIndexProven = true;
            }
        }
        // Raised inside the hook, so the failure surfaces in the instrumented method that was
        // executing.
        throw new InternalError("Calibration of " + BuiltInProfiler.class.getSimpleName()
                + "-deduplication failed");
    }

    //
    // PROFILER THREADS
    //

    static final class Report {
        /**
         * Taken at construction, when the counters are swapped out, and used for every header
         * time.
         */
        private final long reportTime;

        // latest execution stats sorted by rank
        private final ExecStats[] lastStats;
        /**
         * Only the first lastStatsCount entries are filled; the rest of the array may be null.
         */
        private final int lastStatsCount;

        // uniform reporting
        private ByteArrayOutputStream buf;
        /**
         * Created per print and cleared afterwards, so each report reaches the log in one write.
         */
        private PrintStream stream;

        // sums over the printed rows
        private double printedExit;
        /**
         * These, like printedExit, are doubles so the footer ratios divide in floating point, e.g.
         * 750 printed exits of 1000 prints "75.0%".
         */
        private double printedError;
        private double printedThrow;
        private double printedCatch;
        private double printedSync;
        private double printedNew;
        private double printedTime;
        private double printedAvg;
        private double printedMax;

        // totals
        private int totalStats;
        /**
         * Summed over every method with at least one execution, printed or not; a zero total with
         * nothing printed makes that footer column show "NaN%".
         */
        private long totalExit;
        private long totalError;
        private long totalThrow;
        private long totalCatch;
        private long totalSync;
        private long totalNew;
        private long totalTime;
        private long totalAvg;
        private long totalMax;

        Report() {
            reportTime = System.currentTimeMillis();

            // "swap out" the profiling stats array so that any further method invocations increment a
            // brand new array; the code that executes the profiled methods re-reads stats[] every time
            // it needs to increment a stat
            synchronized (STATS_LOCK) {
                // Reading the count and the array together under the lock keeps them matched;
                // ExecStats created after this register in the fresh array.
                lastStatsCount = nextStats;
                lastStats = stats;
                ExecStats[] freshStats = new ExecStats[lastStats.length];
                for (int i = 0; i < lastStatsCount; i++) {
                    // reset keeps each slot, so the ids compiled into instrumented code still
                    // point at the same method in the new array.
                    freshStats[i] = lastStats[i].reset();
                }
                stats = freshStats;
            }
        }

        /**
         * The precisions truncate as well as pad, so "%4.4s" prints the "---------" break as
         * "----".
         */
        private void printExecRowHeader(String rank, String exit, String error, String throwCrap,
                String catchCrap, String sync, String newCrap, String time, String avg, String max,
                String method) {
            stream.printf("  %4.4s %9.9s %6.6s %6.6s %6.6s %6.6s %6.6s %7.7s %6.6s %6.6s %s%n", rank, exit, error,
                    throwCrap, catchCrap, sync, newCrap, time, avg, max, method);
        }

        /**
         * Counts are formatted as strings with a precision, so a value wider than its column is
         * cut, e.g. 1234567890 in "%9.9s" prints "123456789".
         */
        private void printExecRowData(int rank, long exit, long error, long throwCrap, long catchCrap,
                long sync, long nu, long time, double avg, double max, String method) {
            stream.printf("  %4.4s %9.9s %6.6s %6.6s %6.6s %6.6s %6.6s %7.7s %6.2f %6.2f %s%n", rank, exit, error,
                    throwCrap, catchCrap, sync, nu, time, avg, max, method);
        }

        /**
         * Prints dashes cut to each column width.
         */
        private void printExecRowBreak() {
            printExecRowHeader("---------",
                    "---------",
                    "---------",
                    "---------",
                    "---------",
                    "---------",
                    "---------",
                    "---------",
                    "---------",
                    "---------",
                    "------");
        }

        /**
         * Builds the whole report in memory in the order exec, heap, threads, then writes it to
         * the log in one call; write failures are ignored.
         */
        void print(int reportSize) {
            buf = new ByteArrayOutputStream();
            stream = new PrintStream(buf);
            if (execProfilingEnabled) {
                printExecStats(reportSize);
            }
            if (heapProfilingEnabled) {
                try {
                    printHeapStats(reportSize);
                } catch (Throwable t) {
                    // A failure while walking the heap, such as running out of memory, is printed
                    // and the thread section still follows.
                    new AssertionError(t).printStackTrace(); // catch OOME
                }
            }
            if (stackProfilingEnabled) {
                printThreadStats();
            }
            try {
                log.write(buf.toByteArray());
            } catch (IOException ex) {
            }
            buf = null;
            stream = null;
        }

        /**
         * The header label shows which source produced the dump; a count of zero, including one
         * caused by failure, triggers the getAllStackTraces fallback.
         */
        private void printThreadStats() {
            int threads = 0;
            long start = System.currentTimeMillis();
            final StringBuilder s = new StringBuilder();
            boolean getAllStackTracesImpl = true;
            if (tryDumpAllThreads) {
                threads = tryDumpAllThreads(s);
            }
            if (threads == 0) {
                // fall back on getAllStackTraces()
                threads = getAllStackTraces(s);
            } else {
                getAllStackTracesImpl = false;
            }

            long duration = System.currentTimeMillis() - start;
            String filterLabel = getAllStackTracesImpl ? "Threads" : "ThreadInfos";
            stream
                    .printf("[" + BuiltInProfiler.class.getSimpleName() + "(" + filterLabel + ")=%s for %s threads (scanned in " +
                            "%sms) @%.2f seconds (%s)]%n", COMMMAND, threads, duration,
                            (double) (reportTime - PROFILING_EPOCH) / 1000, hourMinSecondFormat.format(new Date(
                                    reportTime)));
            stream.print(s.toString());
        }

        /**
         * Numbers threads from 1 in the map's iteration order and returns the map size as the
         * thread count.
         */
        private int getAllStackTraces(StringBuilder s) {
            Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
            int i = 0;
            for (Thread t : allStackTraces.keySet()) {
                s.append("THREAD ").append(i + 1).append(" \"").append(t.getName()).append('"').append(" Id=")
                        .append(t.getId()).append(" ").append(t.getState()).append("\n");
                StackTraceElement[] stack = allStackTraces.get(t);

                // re-use print mechanism; we could just print this directly of course
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                PrintStream stream = new PrintStream(buf);
                writeStackTrace(stream, stack);
                s.append(new String(buf.toByteArray()));

                i++;
            }
            return allStackTraces.size();
        }

        /**
         * One "\tat " line per frame, in the style of a printed exception stack.
         */
        private static void writeStackTrace(PrintStream stream, StackTraceElement[] stack) {
            for (StackTraceElement element : stack) {
                stream.println("\tat " + element);
            }
        }

        /**
         * Looks up dumpAllThreads reflectively and first asks for locked monitors and
         * synchronizers; each ThreadInfo's toString is appended under a running number.
         */
        private int tryDumpAllThreads(StringBuilder s) {
            try {
                Method m = ThreadMXBean.class.getMethod("dumpAllThreads", boolean.class, boolean.class);
                ThreadMXBean bean = ManagementFactory.getThreadMXBean();
                ThreadInfo[] threads = null;

                // request as much information is possible
                try {
                    threads = (ThreadInfo[]) m.invoke(bean, Boolean.TRUE, Boolean.TRUE);
                } catch (UnsupportedOperationException e) {
                    try {
                        threads = (ThreadInfo[]) m.invoke(bean, Boolean.FALSE, Boolean.TRUE);
                    } catch (UnsupportedOperationException e2) {
                        try {
                            threads = (ThreadInfo[]) m.invoke(bean, Boolean.TRUE, Boolean.FALSE);
                        } catch (UnsupportedOperationException e3) {
                            threads = (ThreadInfo[]) m.invoke(bean, Boolean.FALSE, Boolean.FALSE);
                        }
                    }
                }

                // copy output
                for (int i = 0; i < threads.length; i++) {
                    ThreadInfo thread = threads[i];
                    s.append("THREAD ").append(i + 1).append(" ").append(thread.toString());
                }
                return threads.length;
            } catch (Throwable e) {
                // Output from a partly finished dump is discarded so the fallback starts from an
                // empty buffer.
                s.setLength(0);
                return 0;
            }
        }

        /**
         * Sorts the swapped-out array in place with execOrdering; the sort time is what the header
         * reports as "scanned in".
         */
        private void printExecStats(int reportSize) {
            long start = System.currentTimeMillis();
            Arrays.sort(lastStats, 0, lastStatsCount, execOrdering);
            long sortTime = System.currentTimeMillis() - start;

            // percentage support for tops by method
            for (int i = 0; i < lastStatsCount; i++) {
                ExecStats m = lastStats[i];
                // Methods with no execution this period are left out of the totals and rows but
                // keep their sorted positions, so under orderings such as "?throw" the printed
                // ranks can skip numbers.
                if (m.execCount() > 0) {
                    totalStats++;
                    totalExit += m.exitCount;
                    totalError += m.errorCount;
                    totalThrow += m.throwCount;
                    totalCatch += m.catchCount;
                    totalSync += m.syncCount;
                    totalNew += m.newedCount;
                    totalTime += m.execTimeNs;
                    totalAvg += m.avgTimeMs();
                    totalMax += m.maxTimeMs();

                    // Same bound as the printing loop below, so the printed sums cover exactly the
                    // rows shown.
                    if (i < reportSize) {
                        printedExit += m.exitCount;
                        printedError += m.errorCount;
                        printedThrow += m.throwCount;
                        printedCatch += m.catchCount;
                        printedSync += m.syncCount;
                        printedNew += m.newedCount;
                        printedTime += m.execTimeNs;
                        printedAvg += m.avgTimeMs();
                        printedMax += m.maxTimeMs();
                    }
                }
            }

            stream
                    .printf("[" + BuiltInProfiler.class.getSimpleName() + "(Exec)=%s for %s methods (scanned in " +
                            "%sms) @%.2f seconds (%s)]%n", COMMMAND, lastStatsCount, sortTime,
                            (double) (reportTime - PROFILING_EPOCH) / 1000, hourMinSecondFormat.format(
                                    new Date(reportTime)));
            printExecRowHeader("RANK", "EXIT", "ERROR", "THROW", "CATCH", "SYNC", "NEW", "TIME ms", "AVG ms",
                    "MAX ms", "METHOD");
            int i = 0;
            // Average and maximum are clamped to 999.99 to fit the six-wide column, e.g. a 1500.5
            // ms maximum shows 999.99.
            for (; i < reportSize && i < lastStatsCount; i++) {
                ExecStats m = lastStats[i];
                if (m.execCount() > 0) {
                    printExecRowData(i + 1, m.exitCount(), m.errorCount(), m.throwCount(), m.catchCount(),
                            m.syncCount(), m.newCount(), m.execTimeMs(), Math.min(m.avgTimeMs(), 999.99),
                            Math.min(m.maxTimeMs(), 999.99), m.getDescription());
                }
            }
            printExecRowBreak();
            // The rank column shows how many methods ran, the count columns show the printed rows'
            // share of each total, and the time column shows the printed rows' total milliseconds.
            printExecRowHeader(String.valueOf(totalStats),
                    String.format("%.1f%%", (printedExit / totalExit) * 100),
                    String.format("%.1f%%", (printedError / totalError) * 100),
                    String.format("%.1f%%", (printedThrow / totalThrow) * 100),
                    String.format("%.1f%%", (printedCatch / totalCatch) * 100),
                    String.format("%.1f%%", (printedSync / totalSync) * 100),
                    String.format("%.1f%%", (printedNew / totalNew) * 100),
                    String.valueOf((int) (printedTime / 1000000)),
                    String.format("%.1f%%", (printedAvg / 1000000)),
                    String.format("%.1f%%", (printedMax / 1000000)),
                    "TOTALS");
            printExecRowBreak();
        }

        private void printHeapRowHeader(String rank, String objectCount, String arrayCount, String element,
                String size, String frequency, String method) {
            stream.printf("  %4.4s %9.9s %9.9s %9.9s %9.9s %6.6s %s%n", rank,
                    objectCount,
                    arrayCount,
                    element,
                    size,
                    frequency,
                    method);
        }

        /**
         * A negative rank prints "|", which marks the field sub-rows under a class.
         */
        private void printHeapRowData(int rank, long objects, long arrays, long elements, long size,
                double percentage, String description) {
            stream.printf("  %4.4s %9.9s %9.9s %9.9s %9.9s %5.2f%% %s%n", (rank >= 0) ? String.valueOf(rank) : "|",
                    objects,
                    arrays,
                    elements,
                    size,
                    percentage,
                    description);
        }

        private void printHeapRowBreak() {
            printHeapRowHeader("---------",
                    "---------",
                    "---------",
                    "---------",
                    "---------",
                    "---------",
                    "------");
        }

        /**
         * Totals span every class the walker found; the printed sums include only entries at
         * sorted positions below reportSize that pass the include and exclude filters.
         */
        private void printHeapStats(int reportSize) throws Exception {
            HeapWalker walker = new HeapWalker();
            HeapStats[] visitStats = walker.getHeapStats();

            // percentage support for tops by class
            double printedObjects = 0.0;
            double printedArrays = 0.0;
            double printedElements = 0.0;
            double printedSize = 0.0;

            // total percentage support for tops by class
            long totalObjects = 0;
            long totalArrays = 0;
            long totalElements = 0;
            long totalSize = 0;

            for (int i = 0; i < visitStats.length; i++) {
                HeapStats stats = visitStats[i];
                totalObjects += stats.objects;
                totalArrays += stats.arrays;
                totalElements += stats.elements;
                totalSize += stats.heapSize;

                if (i < reportSize) {
                    if (printHeapStatsFor(stats)) {
                        printedObjects += stats.objects;
                        printedArrays += stats.arrays;
                        printedElements += stats.elements;
                        printedSize += stats.heapSize;
                    }
                }
            }

            stream
                    .printf("[" + BuiltInProfiler.class.getSimpleName() + "(Heap)=%s for %s classes %s objects " +
                            "(scanned in %sms) @%.2f seconds (%s)]%n", COMMMAND,
                            visitStats.length, totalObjects, walker.getScanTime(),
                            (double) (reportTime - PROFILING_EPOCH) / 1000, hourMinSecondFormat.format(new Date(
                                    reportTime)));
            printHeapRowHeader("RANK", "OBJECTS", "ARRAYS", "ELEMENTS", "SIZE", "FREQ", "METHOD");
            // rank advances only for classes that pass the filters, so filtered classes leave no
            // gaps, and the loop stops once rank reaches reportSize.
            for (int i = 0, rank = 1; i < visitStats.length && rank < reportSize; i++) {
                HeapStats stats = visitStats[i];
                if (printHeapStatsFor(stats)) {
                    printHeapRowData(rank++, stats.objects, stats.arrays, stats.elements, stats.heapSize,
                            stats.sizeFrequency(totalSize), stats.getDescription());
                    // Verbose mode adds one sub-row per field label that was charged to this
                    // class.
                    if (verboseStats && stats.fields != null) {
                        for (int f = 0; f < stats.fields.length; f++) {
                            HeapStats field = stats.fields[f];
                            if (field != null) {
                                // The fields array fills from the front, so a null next slot marks
                                // the last entry, which gets the closing "`--" branch.
                                String prefix = (f + 1 < stats.fields.length && stats.fields[f + 1] != null) ? " |-- "
                                        : " `-- ";
                                printHeapRowData(-1, field.objects, field.arrays, field.elements, field.heapSize,
                                        field.sizeFrequency(totalSize),
                                        prefix + field.forField);
                            }
                        }
                    }
                }
            }
            printHeapRowBreak();
            // The size column shows printed bytes; the other columns show percentages of their
            // totals.
            printHeapRowHeader(String.valueOf(visitStats.length),
                    String.format("%.1f%%", (printedObjects / (double) totalObjects) * 100),
                    String.format("%.1f%%", (printedArrays / (double) totalArrays) * 100),
                    String.format("%.1f%%", (printedElements / (double) totalElements) * 100),
                    String.valueOf((int) printedSize),
                    String.format("%.1f%%", (printedSize / (double) totalSize) * 100),
                    "TOTAL");
            printHeapRowBreak();
        }

        /**
         * Uses the same slash-form prefixes as transform; exclusions are checked first and win,
         * and without an include list everything not excluded is shown.
         */
        private static boolean printHeapStatsFor(HeapStats stats) {
            String className = stats.forClass.getName().replace('.', '/');
            if (excludeList != null) {
                for (String exclude : excludeList) {
                    if (className.startsWith(exclude)) {
                        return false; // prefix packages prohibited
                    }
                }
            }
            if (includeList == null) {
                return true;
            }
            for (String include : includeList) {
                if (className.startsWith(include)) {
                    return true; // package prefix requested
                }
            }
            return false; // package prefix not requested
        }
    }

    // Single-use: getHeapStats computes once and then returns the cached result and scan time.
    static final class HeapWalker {
        /**
         * One entry per agent class, keyed by Class identity; array classes are filed under their
         * innermost component.
         */
        private IdentityHashMap<Class, HeapStats> heapStats;
        /**
         * Identity set of visited objects, so each object is charged once and reference cycles end
         * the recursion.
         */
        private IdentityHashMap addedObjects;
        private HeapStats[] finalStats;
        private long scanTime;

        public long getScanTime() {
            return scanTime;
        }

        /**
         * Cleared again once the result is built, so the walker does not keep the visited objects
         * reachable.
         */
        public HeapStats[] getHeapStats() throws Exception
        {
            if (finalStats != null) {
                return finalStats; // computed only once
            }

            // track stats and reference walk duration
            long startTime = System.currentTimeMillis();

            // visit the live tracked objects, then any valvirel.* static root fields
            heapStats = new IdentityHashMap();
            addedObjects = new IdentityHashMap();
            // Tracked objects are walked first; since a visited object is never charged again,
            // something reachable from both a tracked instance and a static field counts only
            // under the first path.
            addLiveRefs();
            addRootRefs();

            // drop visited-object tracking and sort the results
            addedObjects = null;
            finalStats = heapStats.values().toArray(new HeapStats[0]);
            Arrays.sort(finalStats, 0, finalStats.length, heapOrdering);
            scanTime = System.currentTimeMillis() - startTime;
            heapStats = null;
            return finalStats;
        }

        /**
         * Runs System.gc first so references already cleared are skipped; walking to the end makes
         * ReferenceWalker splice the survivors back into the live list.
         */
        private void addLiveRefs() throws Exception // visit each object tracked by newRef()
        {
            ReferenceWalker walker = new ReferenceWalker();

            // only count live allocations, not those pending gc
            System.gc();
            Object o;
            while ((o = walker.next()) != null) {
                addStats(o, getStatsFor(o.getClass()), null);
            }
        }

        /**
         * Every loaded class whose name starts with "valvirel." is a root, except trampoline
         * classes; addValvirelRoot also skips the profiler's own classes.
         */
        private void addRootRefs() throws Exception // visit every valvirel.* class as a static root
        {
            Class[] classes = instrumentAPI.getAllLoadedClasses();
            for (Class c : classes) {
                if (c != null) {
                    String name = c.getName();
                    if (name != null
                            && name.startsWith("valvirel.")
                            && !name
                                    .startsWith(PROFILER_TRAMPOLINE_CLASS_NAME.replace('/', '.'))) {
                        addValvirelRoot(c);
                    }
                }
            }
        }

        /**
         * Strips array dimensions first, so a Foo[][] is filed under Foo; only names starting with
         * "valvirel." or "renlera." get an entry, and any other class yields null.
         */
        private HeapStats getStatsFor(Class c) {
            Class component = c;
            while (component.isArray()) {
                component = component.getComponentType();
            }
            String name = component.getName();
            if (!name.startsWith("valvirel.") && !name.startsWith("renlera.")) {
                return null;
            }
            HeapStats stats = (HeapStats) heapStats.get(component);
            if (stats == null) {
                stats = new HeapStats(component);
                heapStats.put(component, stats);
            }
            return stats;
        }

        // reads the field reflectively without synchronization; the value may be changing concurrently
        private Object getFieldValue(Field field, Object o) throws Exception {
            try {
                // Non-public fields and fields of non-public classes are opened first; any
                // failure, including a refused setAccessible, returns null, and addStats then
                // skips the field.
                if (!Modifier.isPublic(field.getModifiers()) ||
                        !Modifier.isPublic(field.getDeclaringClass().getModifiers())) {
                    field.setAccessible(true);
                }
                return field.get(o);
            } catch (Throwable e) {
                return null; // unreadable field
            }
        }

        /**
         * Names starting with the profiler's class name, which include its nested classes, are
         * skipped; each static field's value is charged to this class with the field's name as its
         * label.
         */
        private void addValvirelRoot(Class c) throws Exception {
            // ignore stats in our agent profiler
            if (c.getName().startsWith(BuiltInProfiler.class.getName())) {
                return;
            }

            // only parse for valvirel.* classes
            HeapStats stats = getStatsFor(c);
            if (stats == null) {
                return;
            }

            // account for everything reachable from the static fields
            Field[] declared = c.getDeclaredFields();
            // Instance fields are not roots; they are reached only through objects.
            for (Field field : declared) {
                if (Modifier.isStatic(field.getModifiers())) {
                    addStats(getFieldValue(field, null), stats, field.getName());
                }
            }
        }

        private void addStats(Object o, HeapStats stats, String field) throws Exception // each object is counted
                                                                                        // once, against the stats
                                                                                        // of its own agent class if
                                                                                        // it has one, else the
                                                                                        // referring class
        {
            // A null value or an object already visited ends this branch of the walk.
            if (o == null || addedObjects.containsKey(o)) {
                return;
            }
            Class c0 = o.getClass();
            Class component = c0;
            while (component.isArray()) {
                component = component.getComponentType();
            }
            // An object of another agent class is charged to its own entry without a label, since
            // the label belongs to the referrer; e.g. a static field of A holding a B counts under
            // B.
            if (stats.forClass != component) {
                HeapStats componentStats = getStatsFor(component);
                if (componentStats != null && componentStats != stats) {
                    stats = componentStats;

                    // at this point any field linking was anonymous;
                    field = null;
                }
            }
            // An object of a non-agent class adds only to the referrer's byte total, e.g. a
            // HashMap in A's field "map" adds its size to A and to A's "map" sub-entry but does
            // not change A's object count.
            if (stats.forClass == component) {
                if (c0 == component) {
                    stats.addObject(field);
                } else {
                    stats.addArray(field);
                    stats.addElements(field, Array.getLength(o));
                }
            }
            // getObjectSize is the shallow size; the recursion below adds what the object
            // references.
            stats.addHeapSize(field, instrumentAPI.getObjectSize(o));
            // Marked before recursing, so a cycle back to this object stops at the check above.
            addedObjects.put(o, Boolean.TRUE);
            // Arrays of primitives are counted by their own size only; object arrays charge each
            // element under the array's label.
            if (c0 != component) {
                // crawl an array, unless it holds primitives
                if (c0.getComponentType().isPrimitive()) {
                    return;
                }
                int len = Array.getLength(o);
                for (int i = 0; i < len; i++) {
                    addStats(Array.get(o, i), stats, field);
                }
            } else {
                // crawl the object's non-static instance fields
                for (Class c = c0; c != Object.class; c = c.getSuperclass()) {
                    // leaf classes are never crawled
                    for (Class leaf : HEAP_EXCLUDE_CLASSES) {
                        // Reaching one of these classes in the superclass chain ends the crawl of
                        // this object, so for a Reference subclass the fields Reference itself
                        // declares are never followed.
                        if (c == leaf) {
                            return;
                        }
                    }

                    // only crawl the fields declared by classes in the included packages
                    boolean includeClass = false;
                    // Classes outside these prefixes are skipped, but the loop still moves on to
                    // their superclass.
                    for (String allowedPrefix : HEAP_INCLUDE_PACKAGES) {
                        if (c.getName().startsWith(allowedPrefix)) {
                            includeClass = true;
                            break;
                        }
                    }
                    if (!includeClass) {
                        continue;
                    }

                    Field[] fields = c.getDeclaredFields();
                    for (Field f : fields) {
                        // Only instance fields of reference type are followed; primitive fields
                        // are already inside the shallow size.
                        if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
                            Object next = getFieldValue(f, o);

                            // fields of valvirel.* classes are reported under their own name
                            String forAnyPrimitive = field;
                            // A field declared by a valvirel class relabels what it reaches;
                            // fields of other classes keep the incoming label, so a HashMap's
                            // internal table stays under "map".
                            if (f.getDeclaringClass().getName().startsWith("valvirel.")) {
                                forAnyPrimitive = f.getName();
                            }

                            addStats(next, stats, forAnyPrimitive);
                        }
                    }
                }
            }
        }
    }

    // Detaches the whole live list when constructed, so references registered during the walk
    // start a new list; next yields live referents, and at the end the survivors are spliced back
    // in front of the newer references.
    static final class ReferenceWalker {
        /**
         * Head and tail of the survivors, relinked through their next fields as the walk proceeds.
         */
        ValvirelReference firstLiveRef;
        ValvirelReference lastLiveRef;
        ValvirelReference current;
        /**
         * Ensures the survivors are spliced back only once, however often next is called after the
         * end.
         */
        boolean reinjected;

        /**
         * The list head is taken and cleared under STATS_LOCK, the same lock newRef's constructor
         * uses.
         */
        public ReferenceWalker() {
            synchronized (STATS_LOCK) {
                current = liveValvirelRefs;
                liveValvirelRefs = null;
            }
        }

        /**
         * Finishes the walk first, so the answer covers every survivor.
         */
        public ValvirelReference getFirstLiveRef() {
            if (current != null) {
                gc();
            }
            return firstLiveRef;
        }

        public ValvirelReference getLastLiveRef() {
            if (current != null) {
                gc();
            }
            return lastLiveRef;
        }

        /**
         * Draining the walk drops cleared references and returns the survivors to the live list;
         * the report loop does this once a second.
         */
        public void gc() {
            // walk all refs, dropping cleared ones
            while (next() != null) {
            }
        }

        /**
         * A cleared reference is dropped by not being linked; e.g. A(live) → B(cleared) → C(live)
         * becomes A → C, and C.next then points at the current list head.
         */
        public Object next() {
            while (current != null) {
                Object o = current.get();
                if (o == null) {
                    current = current.next;
                } else {
                    if (firstLiveRef == null) {
                        firstLiveRef = current;
                    }
                    if (lastLiveRef != null) {
                        lastLiveRef.next = current;
                    }
                    lastLiveRef = current;
                    current = current.next;
                    return o;
                }
            }
            // Nothing is spliced back when no reference survived; the detached list is then gone.
            if (!reinjected && firstLiveRef != null) {
                synchronized (STATS_LOCK) {
                    lastLiveRef.next = liveValvirelRefs; // live list is a one-way street
                    liveValvirelRefs = firstLiveRef;
                }
                reinjected = true;
            }
            return null;
        }
    }

    // Ranks by bytes charged, largest first.
    static final class HeapSizeOrdering extends Ordering {
        public int compare(Object o1, Object o2) {
            HeapStats m1 = (HeapStats) o1;
            HeapStats m2 = (HeapStats) o2;
            return (int) (m2.heapSize - m1.heapSize);
        }
    }

    // Ranks by non-array instances, largest first.
    private static final class HeapObjectCountOrdering extends Ordering {
        public int compare(Object o1, Object o2) {
            HeapStats m1 = (HeapStats) o1;
            HeapStats m2 = (HeapStats) o2;
            return (int) (m2.objects - m1.objects);
        }
    }

    /**
     * Stats for a heap class we are profiling; this only accounts for agent classes.
     */
    static final class HeapStats {
        /**
         * Shared by a class entry and its field sub-entries.
         */
        final Class forClass; // Java class
        /**
         * Null for class entries; the field label for sub-entries.
         */
        final String forField; // Java field name

        /**
         * objects counts non-array instances, arrays counts arrays whose innermost component is
         * forClass, elements sums those arrays' lengths, and heapSize sums the shallow sizes of
         * everything charged here.
         */
        long objects;
        long arrays;
        long elements;
        long heapSize;

        /**
         * Per-label sub-entries, filled from index 0 without gaps and grown 8 at a time.
         */
        HeapStats[] fields;

        HeapStats(Class forClass) // level 1
        {
            this.forClass = forClass;
            forField = null;
        }

        private HeapStats(Class forClass, String forField) // level 2
        {
            this.forClass = forClass;
            this.forField = forField;
        }

        /**
         * A null label returns null, so only the class totals change; otherwise it looks the label
         * up linearly and creates its entry in the first empty slot.
         */
        private HeapStats forField(String fld) {
            if (fld == null) {
                return null;
            }
            if (fields == null) {
                fields = new HeapStats[8];
            }
            for (int i = 0; i < fields.length; i++) {
                HeapStats stats = fields[i];
                if (stats == null) {
                    fields[i] = new HeapStats(forClass, fld);
                    return fields[i];
                } else if (fld.equals(stats.forField)) {
                    return stats;
                }
            }
            // All slots are used: e.g. the ninth distinct label goes into index 8 of a new 16-slot
            // array.
            int oldLength = fields.length;
            HeapStats[] nu = new HeapStats[fields.length + 8];
            System.arraycopy(fields, 0, nu, 0, fields.length);
            fields = nu;
            fields[oldLength] = new HeapStats(forClass, fld);
            return fields[oldLength];
        }

        /**
         * Each add method updates the class total and, for a non-null label, the matching
         * sub-entry.
         */
        void addObject(String name) {
            objects++;
            HeapStats stats = forField(name);
            if (stats != null) {
                stats.objects++;
            }
        }

        void addArray(String name) {
            arrays++;
            HeapStats stats = forField(name);
            if (stats != null) {
                stats.arrays++;
            }
        }

        void addElements(String name, int len) {
            elements += len;
            HeapStats stats = forField(name);
            if (stats != null) {
                stats.elements += len;
            }
        }

        void addHeapSize(String name, long len) {
            heapSize += len;
            HeapStats stats = forField(name);
            if (stats != null) {
                stats.heapSize += len;
            }
        }

        /**
         * Percentage of the given total, e.g. 2,500 of 10,000 bytes gives 25.0.
         */
        double sizeFrequency(double all) {
            return ((double) heapSize / all) * 100;
        }

        String getDescription() {
            // class name with our package names shortened
            return shortenOurPackageNames(forClass.getName());
        }
    }

    //
    // UTIL
    //

    static String shortenOurPackageNames(String name) {
        // Replaces the first matching prefix, e.g. "valvirel.core.env.Foo" becomes "r.c.env.Foo";
        // names without a listed prefix come back unchanged.
        for (String[] repl : OUR_PACKAGE_NAME_REPLACEMENTS) {
            if (name.startsWith(repl[0])) {
                return repl[1] + (name.substring(repl[0].length()));
            }
        }
        return name;
    }

    // Each pair is a prefix and its replacement; no prefix here begins another, so their order
    // does not change any result.
    private static final String[][] OUR_PACKAGE_NAME_REPLACEMENTS = new String[][] {
            { "valvirel.core.", "r.c." },
            { "renlera.core.", "renlera.c." },
            { "armr.api.", "a.a." },
            { "armr.impl.", "a.i." } };

    // E.g. "valvirel.core." becomes "valvirel/core/".
    private static String normalizeJavaName(String dotNotation) {
        return dotNotation.replace('.', '/');
    }

    // Despite the parameter name, it expects slash-form internal names such as the className that
    // transform receives.
    private static boolean isAgentClass(String dotNotation) {
        return dotNotation.startsWith("valvirel/") || dotNotation.startsWith("renlera/");
    }

    //
    // STANDARD PROFILER PRIMITIVES
    //

    private BuiltInProfiler() {
        // The transformer instance, which never reports, so its period and size stay zero.
        checkConfigured();
        reportPeriodInMS = reportSize = 0;
    }

    // The period is converted to milliseconds, e.g. 30 gives 30000.
    public BuiltInProfiler(int reportPeriodInSeconds, int reportSize) {
        checkConfigured();
        if (reportPeriodInSeconds <= 0) {
            throw new IllegalArgumentException("Reporting period must be >0 seconds");
        }
        reportPeriodInMS = 1000 * reportPeriodInSeconds;
        this.reportSize = reportSize;
    }

    // The shutdown-hook instance: with a zero period run reports once.
    public BuiltInProfiler(int reportSize) {
        checkConfigured();
        reportPeriodInMS = 0;
        this.reportSize = reportSize;
    }

    // stats is set only after configure has accepted a command, so constructing a profiler before
    // then throws.
    private static void checkConfigured() {
        if (stats == null) {
            throw new UnsupportedOperationException("com.waratek.BuiltInProfiler has not been configured");
        }
    }

    // Any Exception is printed, so a reporting failure does not reach the application.
    public void run() {
        try {
            if (reportPeriodInMS > 0) {
                runProfilerLoop(); // daemon thread
            } else {
                runProfilerOnce(); // shutdown hook
            }
        } catch (Exception e) {
            new AssertionError(e).printStackTrace(); // don't kill the profiled application
        }
    }

    // Uses the array length as the row limit, so every registered method can be printed; like any
    // report, it also resets the counters.
    public static void showNow() {
        if (stats != null) {
            new Report().print(stats.length);
        }
    }

    private void runProfilerOnce() {
        new Report().print(reportSize);
    }

    // Sleeps in one-second steps, pruning the live reference list each time, until the period has
    // passed, then reports; interruptions are ignored, so the loop never ends, and each period is
    // measured from the end of the previous report.
    private void runProfilerLoop() {
        while (true) {
            long stopTime = System.currentTimeMillis() + reportPeriodInMS;
            do {
                try {
                    Thread.sleep(1000); // coarse liveness and timing
                } catch (InterruptedException e) {
                }

                // prune cleared references from the live list
                new ReferenceWalker().gc();
            } while (System.currentTimeMillis() < stopTime);
            runProfilerOnce();
        }
    }

    //
    // TRANSFORMATION
    //

    /**
     * Instruments newly loaded agent classes that pass the include and exclude filters; classes being redefined are left
     * alone.
     */
    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain domain, byte[] opaqueClass) {
        // Returning null leaves the class unchanged.
        if (!isTrampolineReady()) {
            return null;
        }
        // Redefinitions and retransformations are skipped, as are calls without a name or bytes.
        if (className == null || classBeingRedefined != null || opaqueClass == null) {
            return null;
        } else if (className.startsWith(PROFILER_TRAMPOLINE_CLASS_NAME)) {
            return null;
        } else if (getClass().getClassLoader() == null) {
            // the profiler is on the boot class path: skip non-agent classes of the boot loader
            if (loader == null) {
                // With the profiler on the boot class path, classes from other loaders pass
                // whatever their names, while boot-loader classes must be agent classes.
                if (!isAgentClass(className)) {
                    return null;
                }
            }
        } else // the profiler is loaded by a class loader: only instrument agent classes
        {
            // Under any other loader only names starting "valvirel/" or "renlera/" are
            // instrumented.
            if (!isAgentClass(className)) {
                return null;
            }
        }
        // Exclusions are checked before inclusions, so an excluded prefix always wins.
        if (excludeList != null) {
            for (String exclude : excludeList) {
                if (className.startsWith(exclude)) {
                    return null; // prefix packages prohibited
                }
            }
        }
        // Without an include list, every class that was not excluded is rewritten.
        if (includeList != null) {
            boolean notIncluding = true;
            for (String include : includeList) {
                if (className.startsWith(include)) {
                    notIncluding = false;
                    break;
                }
            }
            if (notIncluding) {
                return null;
            }
        }
        try {
            // MaxsReader gives each method's original max stack and locals in declaration order,
            // matching the order in which ClassTransformer counts methods.
            ClassReader reader = new ClassReader(opaqueClass, 0, opaqueClass.length);
            ClassWriter writer = new RecompilerClassWriter(reader);
            // EXPAND_FRAMES delivers uncompressed frames to visitFrame, which decompressLocals
            // relies on.
            reader.accept(new ClassTransformer(writer, new MaxsReader(opaqueClass)),
                    ClassReader.EXPAND_FRAMES);
            return writer.toByteArray();
        } catch (Throwable t) {
            // Any failure is logged and null returned, so the class loads unchanged.
            System.err.println(AGENT_NAME + " error (" + BuiltInProfiler.class.getSimpleName()
                    + "): transform failed for '" + className + "'");
            t.printStackTrace();
            return null;
        }
    }

    // Wraps methods in MethodTransformer and pairs each with its original maxima by position.
    static final class ClassTransformer extends ClassVisitor {
        private final MaxsReader maxs;
        private int majorVersion;
        private String className;
        /**
         * Counts methods in the order they are visited, which is their order in the class file;
         * this is the index MaxsReader expects.
         */
        private int nextMethod;

        ClassTransformer(ClassVisitor cv, MaxsReader maxs) {
            super(Opcodes.ASM9, cv);
            this.maxs = maxs;
        }

        public void visit(int version, int access, String name, String signature, String superName,
                String[] interfaces) {
            className = name;
            // ASM packs the minor version into the high 16 bits, so the char cast keeps the major
            // version, e.g. 52 for a Java 8 class, which is compared with 51 to decide whether
            // stack map frames exist.
            majorVersion = (char) version;
            super.visit(version, access, name, signature, superName, interfaces);
        }

        /**
         * Each wrapped method registers an ExecStats slot while the class is being transformed,
         * whether or not it ever runs.
         */
        public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                String[] exceptions) {
            MethodVisitor parent = super.visitMethod(access,
                    name,
                    desc,
                    signature,
                    exceptions);
            // The index is taken for every method, wrapped or not, so it stays aligned with
            // MaxsReader.
            int methodIndex = nextMethod++;
            if ((access & Opcodes.ACC_NATIVE) == 0 || (access & Opcodes.ACC_ABSTRACT) == 0) {
                parent = new MethodTransformer(parent,
                        className,
                        majorVersion,
                        access,
                        name,
                        desc,
                        maxs.getMaxStack(methodIndex),
                        maxs.getMaxLocals(methodIndex));
            }
            return parent;
        }
    }

    // Injects calls to the trampoline's static hooks, each passing the method's slot, and adds one
    // long local holding the entry time plus a catch-all handler that records exceptional exits.
    static final class MethodTransformer extends MethodVisitor {
        private final String realClassName;
        /**
         * Its slot is the constant that every injected call pushes first.
         */
        private final ExecStats stats;
        private final int majorVersion;
        private final int accessFlags;
        private final int maxStack;
        /**
         * The original maxLocals; the entry time lives at this index and the next one, beyond
         * every original local.
         */
        private final int maxLocals;
        private final boolean staticMethod;
        private Label startLabel;
        /**
         * endLabel and startLabel bound the code covered by the method-wide handler, which starts
         * at errorLabel.
         */
        private Label endLabel;
        private Label errorLabel;
        /**
         * Handler labels the method declared itself; each is removed when placed, so each gets one
         * catch hook.
         */
        private HashSet catchLabels;
        /**
         * Handler waiting for its stack map frame before the catch hook can be injected.
         */
        private Label pendingCatchLabel;

        public MethodTransformer(MethodVisitor parent, String realClassName, int majorVersion,
                int accessFlags, String name, String desc, int maxStack, int maxLocals) {
            super(Opcodes.ASM9, parent);
            this.realClassName = realClassName;
            this.stats = new ExecStats(realClassName, name, desc);
            this.majorVersion = majorVersion;
            this.accessFlags = accessFlags;
            this.maxStack = maxStack;
            this.maxLocals = maxLocals;
            this.staticMethod = (accessFlags & ACC_STATIC) != 0;
        }

        /**
         * Debug local variable tables are left out of the rewritten class; execution does not
         * depend on them.
         */
        public void visitLocalVariable(String name, String desc, String signature, Label start, Label end,
                int index) {
            // drop debug local variable info
            ;
        }

        public void visitTypeInsn(int opcode, String type) {
            super.visitTypeInsn(opcode, type);

            // The call follows the instruction and leaves the operand stack as it was; allocations
            // are counted in the method holding the NEW, not in the constructor.
            if (opcode == NEW || opcode == ANEWARRAY) {
                super.visitLdcInsn(stats.slot);
                super.visitMethodInsn(Opcodes.INVOKESTATIC, PROFILER_TRAMPOLINE_CLASS_NAME, "newed", "(I)V", false);
            }
        }

        /**
         * Multi-dimensional arrays count too; NEWARRAY of primitives arrives through visitIntInsn,
         * which is not overridden, so it adds nothing here.
         */
        public void visitMultiANewArrayInsn(String descriptor, int dimensions) {
            super.visitMultiANewArrayInsn(descriptor, dimensions);

            super.visitLdcInsn(stats.slot);
            super.visitMethodInsn(Opcodes.INVOKESTATIC, PROFILER_TRAMPOLINE_CLASS_NAME, "newed", "(I)V", false);
        }

        public void visitCode() {
            super.visitCode();

            // store the entry time in a new long local just past the method's own locals
            super.visitLdcInsn(stats.slot);
            super.visitMethodInsn(INVOKESTATIC, PROFILER_TRAMPOLINE_CLASS_NAME, "time", "(I)J", false);
            // E.g. a static method (I)V with maxLocals 1 stores its entry time in slots 1 and 2;
            // visitMaxs adds 2 locals to cover them.
            super.visitVarInsn(LSTORE, maxLocals);
            // A synchronized method is counted once at entry, since the monitor the JVM takes for
            // it has no MONITORENTER instruction.
            if ((accessFlags & ACC_SYNCHRONIZED) != 0) {
                super.visitLdcInsn(stats.slot);
                super.visitMethodInsn(INVOKESTATIC, PROFILER_TRAMPOLINE_CLASS_NAME, "sync", "(I)V", false);
            }
            startLabel = new Label();
            endLabel = new Label();
            errorLabel = new Label();
            // The covered range starts after the LSTORE, so the handler's frame, which declares
            // the entry time as a long, holds everywhere it applies.
            super.visitLabel(startLabel); // start of the region covered by the error handler
        }

        /**
         * The method's own handlers are passed on before the catch-all added in visitEnd, so they
         * are searched first.
         */
        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
            super.visitTryCatchBlock(start, end, handler, type);
            if (catchLabels == null) {
                catchLabels = new HashSet();
            }
            catchLabels.add(handler);
        }

        public void visitLabel(Label label) {
            super.visitLabel(label);
            // Class files before version 51 have no frames, so the catch hook goes in right at the
            // label.
            if (catchLabels != null && catchLabels.remove(label)) {
                if (majorVersion >= 51) {
                    pendingCatchLabel = label; // inject after the handler's stack map frame
                } else {
                    injectCatchProfile();
                }
            }
        }

        /**
         * Runs with the caught exception on the stack; the pushed slot is consumed by the call and
         * the exception stays in place.
         */
        private void injectCatchProfile() {
            super.visitLdcInsn(stats.slot);
            super.visitMethodInsn(INVOKESTATIC, PROFILER_TRAMPOLINE_CLASS_NAME, "caught", "(I)V", false);
        }

        /**
         * Return opcodes IRETURN to RETURN are contiguous, so one range test covers all six; the
         * hooks run before the original instruction, leaving any return value beneath them.
         */
        public void visitInsn(int opcode) {
            // record the exit before any of the return instructions
            if (opcode >= IRETURN && opcode <= RETURN) {
                // Pushes the slot and the stored entry time for exit's (IJ)V signature.
                super.visitLdcInsn(stats.slot);
                super.visitVarInsn(LLOAD, maxLocals);
                super.visitMethodInsn(INVOKESTATIC, PROFILER_TRAMPOLINE_CLASS_NAME, "exit", "(IJ)V", false);

                // register newly constructed objects for heap profiling
                if (heapProfilingEnabled && stats.methodName.equals("<init>")) {
                    // Every agent constructor in a hierarchy registers the same object, but the
                    // heap walk charges an object only once.
                    super.visitVarInsn(ALOAD, 0);
                    super.visitMethodInsn(INVOKESTATIC, PROFILER_TRAMPOLINE_CLASS_NAME, "newRef",
                            "(Ljava/lang/Object;)V", false);
                }
            } else if (opcode == ATHROW) {
                // Counts explicit throws only; exceptions raised by the JVM or by callees do not
                // pass through here.
                super.visitLdcInsn(stats.slot);
                super.visitMethodInsn(INVOKESTATIC, PROFILER_TRAMPOLINE_CLASS_NAME, "athrow", "(I)V", false);
            } else if (opcode == MONITORENTER) {
                // Counts each MONITORENTER instruction, separately from synchronized-method entry.
                super.visitLdcInsn(stats.slot);
                super.visitMethodInsn(INVOKESTATIC, PROFILER_TRAMPOLINE_CLASS_NAME, "sync", "(I)V", false);
            }

            super.visitInsn(opcode);
        }

        public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
            // frames are only passed on for class files with stack map frames (version 51+)
            if (majorVersion >= 51) {
                // Expands to one entry per slot, marks the entry time slot and compresses again;
                // e.g. locals [INTEGER] with maxLocals 3 give [INTEGER, TOP, TOP, LONG].
                local = decompressLocals(local, nLocal);
                // Written on every frame, since the entry time is live throughout the method.
                local[maxLocals] = Opcodes.LONG; // the entry time local

                super.visitFrame(type, compressLocals(local), local, nStack, stack);

                if (pendingCatchLabel != null) {
                    injectCatchProfile();
                    pendingCatchLabel = null;
                }
            }
        }

        /**
         * Turns one-entry-per-slot back into ASM's form, where a long or double takes one entry
         * and its second slot is skipped; null becomes TOP; the array is rewritten in place and
         * the entry count returned.
         */
        private int compressLocals(Object[] local) {
            int n = 0;
            for (int i = 0; i < local.length; i++) {
                Object o = local[i];
                if (o == Opcodes.LONG || o == Opcodes.DOUBLE) {
                    i++;
                }
                local[n++] = (o != null) ? o : Opcodes.TOP; // account for uninitialized locals; same as top
            }
            return n;
        }

        /**
         * A long or double leaves its second slot null; the two extra slots hold the entry time.
         */
        private Object[] decompressLocals(Object[] local, int nLocal) {
            // expand to one entry per local slot, with room for the entry time local
            Object[] dup = new Object[maxLocals + 2];
            int m = 0;
            for (int i = 0; i < nLocal; i++) {
                Object o = local[i];
                dup[m++] = o;
                if (o == Opcodes.LONG || o == Opcodes.DOUBLE) {
                    m++; // double slot
                }
            }
            return dup;
        }

        /**
         * Abstract and native methods are passed through unchanged.
         */
        public void visitEnd() {
            // abstract and native methods have no body
            if ((accessFlags & ACC_ABSTRACT) != 0 || (accessFlags & ACC_NATIVE) != 0) {
                super.visitEnd();
                return;
            }

            // constructors get no error handler
            if (stats.methodName.equals("<init>")) {
                // Constructors get no handler, so an exception leaving a constructor does not
                // reach error.
                super.visitEnd();
                return;
            }

            // wrap this code in an exception handler
            super.visitTryCatchBlock(startLabel, endLabel, errorLabel, null);
            // endLabel sits at the end of the original code, and the handler after it lies outside
            // the covered range, so its own ATHROW is not caught again.
            super.visitLabel(endLabel);

            // The handler starts here; on class files with frames it needs the full frame built
            // below.
            super.visitLabel(errorLabel);
            if (majorVersion >= 51) {
                // build the handler's full frame from the method descriptor
                ArrayList regs = new ArrayList();
                // E.g. an instance method (Ljava/lang/String;J)V of a/B with maxLocals 5 gives
                // [a/B, java/lang/String, LONG, TOP, LONG].
                if (!staticMethod) {
                    regs.add(stats.methodName.equals("<init>") ? Opcodes.UNINITIALIZED_THIS : realClassName);
                }
                // Returns the first slot after the parameters, from which the remaining locals are
                // padded with TOP.
                int reg = storeDescriptor(regs, stats.methodDesc);

                // fill the remaining locals with unknown values
                for (; reg < maxLocals; reg++) {
                    regs.add(Opcodes.TOP);
                }

                // add our local holding the entry time
                regs.add(Opcodes.LONG);

                super.visitFrame(F_FULL,
                        regs.size(),
                        regs.toArray(),
                        1 /* throwable */,
                        new Object[] { "java/lang/Throwable" });
            }

            // Records the exceptional exit with the stored entry time, then rethrows the same
            // Throwable still on the stack.
            super.visitLdcInsn(stats.slot);
            super.visitVarInsn(LLOAD, maxLocals);
            super.visitMethodInsn(INVOKESTATIC, PROFILER_TRAMPOLINE_CLASS_NAME, "error", "(IJ)V", false);
            // The exception is rethrown, so the caller sees the same behaviour as before.
            super.visitInsn(ATHROW);

            super.visitEnd();
        }

        /**
         * Six extra stack slots cover the injected arguments; two extra locals hold the long entry
         * time.
         */
        public void visitMaxs(int maxStack, int maxLocals) {
            // room for the injected calls and the long entry time local
            super.visitMaxs(maxStack + 6, maxLocals + 2);
        }

        private int storeDescriptor(ArrayList regs, String desc) {
            // adds a frame type per parameter and returns the number of local slots used
            int reg = staticMethod ? 0 : 1;
            // Starts just after '(' and adds one frame type per parameter until ')'; each long or
            // double advances reg twice.
            for (int i = 1;; i++) {
                char c = desc.charAt(i);
                if (c == ')') {
                    // done with the method type descriptor
                    break;
                }
                Object t;
                switch (c) {
                    case 'B':
                    case 'C':
                    case 'I':
                    case 'S':
                    case 'Z':
                        t = Opcodes.INTEGER;
                        break;

                    case 'L':
                        i++;
                        // Leaves i on ';', so the loop's i++ resumes at the next parameter.
                        t = desc.substring(i, i = desc.indexOf(';', i)); // internal class name
                        break;

                    case 'F':
                        t = Opcodes.FLOAT;
                        break;

                    case 'D':
                        t = Opcodes.DOUBLE;
                        // Doubles and longs take two local slots but one frame entry.
                        reg++;
                        break;

                    case 'J':
                        t = Opcodes.LONG;
                        reg++;
                        break;

                    case '[':
                        // point to one array dimension
                        int s = i;

                        // parse any more leading array dimensions
                        while (desc.charAt(++s) == '[') {
                            ;
                        }

                        // the array descriptor ends at a primitive or at the ';' of a class type
                        int m = (desc.charAt(s) == 'L') ? desc.indexOf(';', s) : s;
                        // Array frame types are whole descriptors, e.g. "[[I", or
                        // "[Ljava/lang/String;" including the ';'.
                        t = desc.substring(i, m + 1);
                        i = m;
                        break;

                    default:
                        // Any other character cannot start a parameter type.
                        throw new ClassFormatError();
                }
                regs.add(t);
                reg++;
            }
            return reg;
        }
    }

    // reads max stack and max locals of each method from the raw class file
    static final class MaxsReader {
        /**
         * Constant pool tag numbers from the JVM class file format, used to size each entry.
         */
        private static final int CONSTANT_Class = 7;
        private static final int CONSTANT_Fieldref = 9;
        private static final int CONSTANT_Methodref = 10;
        private static final int CONSTANT_InterfaceMethodref = 11;
        private static final int CONSTANT_String = 8;
        private static final int CONSTANT_Integer = 3;
        private static final int CONSTANT_Float = 4;
        private static final int CONSTANT_Long = 5;
        private static final int CONSTANT_Double = 6;
        private static final int CONSTANT_NameAndType = 12;
        private static final int CONSTANT_Utf8 = 1;
        private static final int CONSTANT_MethodHandle = 15;
        private static final int CONSTANT_MethodType = 16;
        private static final int CONSTANT_InvokeDynamic = 18;

        private byte[] classFile;
        private int constantPoolCount;
        /**
         * Offset of each constant's bytes just past its tag, indexed by pool index.
         */
        private int[] items;
        /**
         * Where the class access flags begin, right after the constant pool.
         */
        private int accessFlagsIndex;
        /**
         * Per method, max stack in the high 16 bits and max locals in the low 16; 0 for methods
         * without a Code attribute.
         */
        private int[] maxs;

        MaxsReader(byte[] classFile) {
            this.classFile = classFile;
        }

        /**
         * Parses the class file on first use; e.g. a packed 0x00040003 gives max stack 4 and max
         * locals 3.
         */
        int getMaxStack(int methodIndex) {
            readMaxs();
            return (maxs[methodIndex] >> 16);
        }

        int getMaxLocals(int methodIndex) {
            readMaxs();
            return (maxs[methodIndex] & 0xffff);
        }

        /**
         * Walks the constant pool, interfaces and fields only to find where the methods start,
         * then reads each method's Code attribute.
         */
        private void readMaxs() {
            if (maxs != null) {
                return;
            }
            int index = 0;
            // The count is at byte 8, after the 4-byte magic and the two 2-byte version fields.
            constantPoolCount
                    = readShort(index + 6 + 2); // byte magic[4]; short minor; short major; short
                                                // constantPoolCount;
            items = new int[constantPoolCount];
            // Entries start at byte 10; pool indexes start at 1.
            index
                    += 6 + 4; // sizeof(byte magic[4]) + sizeof(short minor) + sizeof(short major) +
            // sizeof(short constantPoolCount)
            for (int i = 1; i < constantPoolCount; i++) {
                // get the size of the entry
                items[i] = index + 1;
                // Each entry's size is its tag byte plus its payload.
                int tag = classFile[index];
                int size;
                switch (tag) {
                    case CONSTANT_Fieldref:
                    case CONSTANT_Methodref:
                    case CONSTANT_InterfaceMethodref:
                    case CONSTANT_NameAndType:
                    case CONSTANT_Integer:
                    case CONSTANT_Float:
                    case CONSTANT_InvokeDynamic:
                        size = 5;
                        break;
                    case CONSTANT_Double:
                    case CONSTANT_Long:
                        // Longs and doubles take two pool indexes, so the next index is skipped.
                        size = 9;
                        i++;
                        break;
                    case CONSTANT_Utf8:
                        // 1 tag byte, 2 length bytes, then the encoded string.
                        size = 3 + readShort(index + 1);
                        break;
                    case CONSTANT_MethodHandle:
                        size = 4;
                        break;
                    default:
                        // CONSTANT_Class, CONSTANT_String, CONSTANT_MethodType
                        size = 3;
                        break;
                }
                index += size;
            }

            // the access flags follow the constant pool
            accessFlagsIndex = index;
            index = skipInterfacesAndFields();

            // short methodCount
            int methodCount = readShort(index);
            // One packed value per method, in class-file order.
            maxs = new int[methodCount];
            index += 2;

            for (int i = 0; i < methodCount; i++) {
                // short attributeCount
                int attributeCount = readShort(index + 6);
                // Skips access flags, name index and descriptor index, plus the attribute count
                // just read.
                index += 8; // sizeof(short accessFlags) + sizeof(short
                            // methodNameIndex) + sizeof(short
                            // methodDescIndex) +
                // sizeof(short attributeCount)

                // get the raw max values out of the Code attribute
                for (int j = 0; j < attributeCount; j++) {
                    String attrName = getUTF8Constant(readShort(index));
                    if (attrName.equals("Code")) {
                        // Inside Code, max_stack is at offset 6 and max_locals at offset 8, after
                        // the 2-byte name index and the 4-byte length.
                        maxs[i] = (readShort(index + 6) << 16) | readShort(index + 8); // maxStack &
                                                                                        // maxLocals
                    }
                    // Every attribute is 6 header bytes plus its stated length.
                    index += 6 + readInt(index + 2);
                }
            }
        }

        /**
         * The offset points past the tag, so the first two bytes are the length; the bytes are
         * decoded with the platform default charset, which is enough to match an ASCII name such
         * as "Code".
         */
        private String getUTF8Constant(int nameIndex) {
            int offset = items[nameIndex];
            // short len = offset
            return new String(classFile, offset + 2, readShort(offset));
        }

        /**
         * Returns the offset of the method count.
         */
        private int skipInterfacesAndFields() {
            // short interfaceCount
            int index = accessFlagsIndex + 6; // short accessFlags; short thisClass; short superClass
            // Skips the interface count and one 2-byte index per interface.
            index += 2 + (readShort(index) * 2);

            // short fieldCount
            int fieldCount = readShort(index);
            index += 2;

            for (int i = 0; i < fieldCount; i++) {
                // Each field has a 6-byte header followed by its attributes.
                index = skipAttributes(6 + index); // sizeof(short accessFlags) + sizeof(short
                                                    // nameIndex) + sizeof(short descIndex)
            }

            return index;
        }

        /**
         * Returns the offset just past the last attribute.
         */
        private int skipAttributes(int index) {
            // short attributeCount
            int attributeCount = readShort(index);
            index += 2;
            for (int i = 0; i < attributeCount; i++) {
                index += 6 + readInt(index + 2); // sizeof(short index) +
                                                    // sizeof(int len)
            }

            return index;
        }

        /**
         * Big-endian unsigned 16-bit read, e.g. bytes 0x01 0x02 give 258.
         */
        private int readShort(int index) {
            return ((classFile[index] & 0xff) << 8) | (classFile[index + 1] & 0xff);
        }

        /**
         * Big-endian 32-bit read, used for attribute lengths.
         */
        private int readInt(int index) {
            return ((classFile[index] & 0xff) << 24) |
                    ((classFile[index + 1] & 0xff) << 16) |
                    ((classFile[index + 2] & 0xff) << 8) |
                    (classFile[index + 3] & 0xff);
        }
    }
}
