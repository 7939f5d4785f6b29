/*
 * Traces hook entry, exit and exception events as DEBUG lines in the HOOK_TRACER log category when
 * the TRACE_HOOKS option is on. configure reads the option into the static enabled flag and, when
 * it is set, constructs the trampoline subclass whose overrides route each event to the matching
 * log method. Every logged value goes through stringify, and each line carries the event kind,
 * hook location, name signature and thread id as attributes.
 */
package valvirel.core.metrics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.LogKV;
import valvirel.core.logging.VMLog;
import valvirel.core.trampolines.HookTracerTrampoline;
import valvirel.core.utils.ReentrancyLock;
import valvirel.core.utils.StringUtils;

public class HookTracer
{
    /**
     * Longest toString text kept for each value; longer text is cut to its first 1024 characters.
     */
    private static final int MAX_ARG_LENGTH = 1024;

    private static final String THROWN_PLACEHOLDER = "<thrown>";

    private static final String KEY_HOOK_CLASS = "hook_class";
    private static final String KEY_HOOK_EVENT = "hook_event";
    private static final String KEY_HOOK_NAME_SIGNATURE = "hook_name_signature";
    private static final String KEY_THREAD_ID = "thread_id";

    private static final String HOOK_EVENT_ENTRY = "entry";
    private static final String HOOK_EVENT_EXIT = "exit";
    private static final String HOOK_EVENT_EXCEPTION = "exception";

    /**
     * Checked by every log method; when false, they return before doing any formatting work.
     */
    public static boolean enabled;

    public static void configure(AgentOptions options) {
        enabled = options.get(DebugOptionsAgentConfig.TRACE_HOOKS).getValue();

        if (! enabled) {
            return;
        }

        // The new instance is not kept here, so any wiring comes from its construction.
        new HookTracerTrampolineImpl();
    }

    public static void logTrampolineEntry(String relLoc, String nameSignature, Object[] args) {
        if (! enabled) {
            return;
        }

        List<String> sa = new ArrayList<>();

        // For example, args "a" and 5 give java.lang.String:a|java.lang.Integer:5 as the message.
        for (Object arg: args) {
            sa.add(stringify(arg));
        }

        VMLog.debug(LogCategory.HOOK_TRACER,
            StringUtils.join(sa, "|"),
            new LogKV(KEY_HOOK_EVENT, HOOK_EVENT_ENTRY),
            new LogKV(KEY_HOOK_CLASS, relLoc),
            new LogKV(KEY_HOOK_NAME_SIGNATURE, nameSignature),
            new LogKV(KEY_THREAD_ID, String.valueOf(Thread.currentThread().getId())));
    }

    public static void logTrampolineExit(String relLoc, String nameSignature, Object retVal) {
        if (! enabled) {
            return;
        }

        VMLog.debug(LogCategory.HOOK_TRACER,
            stringify(retVal),
            new LogKV(KEY_HOOK_EVENT, HOOK_EVENT_EXIT),
            new LogKV(KEY_HOOK_CLASS, relLoc),
            new LogKV(KEY_HOOK_NAME_SIGNATURE, nameSignature),
            new LogKV(KEY_THREAD_ID, String.valueOf(Thread.currentThread().getId())));
    }

    public static void logTrampolineException(String relLoc, String nameSignature, Throwable e) {
        if (! enabled) {
            return;
        }

        final StringWriter sw = new StringWriter();
        {
            final PrintWriter pw = new PrintWriter(sw);
            pw.println(stringify(e));
            e.printStackTrace(pw);
        }

        // The message is the stringified exception line plus its stack trace, stringified again as
        // a whole. It therefore starts with java.lang.String: and holds at most the first 1024
        // characters of that text.
        VMLog.debug(LogCategory.HOOK_TRACER,
            stringify(sw.toString()),
            new LogKV(KEY_HOOK_EVENT, HOOK_EVENT_EXCEPTION),
            new LogKV(KEY_HOOK_CLASS, relLoc),
            new LogKV(KEY_HOOK_NAME_SIGNATURE, nameSignature),
            new LogKV(KEY_THREAD_ID, String.valueOf(Thread.currentThread().getId())));
    }

    private static String stringify(Object o) {
        // null gives the plain text null, with no class prefix.
        if (o == null) {
            return "null";
        }

        StringBuilder description = new StringBuilder();
        description.append(o.getClass().getName()).append(':');

        String argDesc;

        // A toString that throws is recorded as <thrown> rather than letting the failure escape
        // into the traced code.
        try {
            argDesc = o.toString();
        } catch (Throwable t) {
            argDesc = THROWN_PLACEHOLDER;
        }

        if (argDesc.length() > MAX_ARG_LENGTH) {
            description.append(argDesc, 0, MAX_ARG_LENGTH);
        } else {
            description.append(argDesc);
        }

        return description.toString();
    }

    private static final class HookTracerTrampolineImpl extends HookTracerTrampoline {
        /**
         * One lock is shared by all three callbacks. While it reports held, callbacks return
         * untraced, which keeps logging done inside a callback from tracing itself again through
         * hooked code.
         */
        private static final ReentrancyLock lock = new ReentrancyLock();

        @Override
        protected void traceTrampolineEntryImpl(String relLoc, String nameSignature, Object[] args) {
            if (lock.isLocked()) {
                return;
            }

            lock.lock();

            // Any failure in logging is swallowed and the lock is released in finally, so tracing
            // never changes what the hooked method does or leaves the lock held.
            try {
                logTrampolineEntry(relLoc, nameSignature, args);
            } catch (Throwable ignored) {

            } finally {
                lock.unlock();
            }
        }

        @Override
        protected void traceTrampolineExitImpl(String relLoc, String nameSignature, Object retVal) {
            if (lock.isLocked()) {
                return;
            }

            lock.lock();

            try {
                logTrampolineExit(relLoc, nameSignature, retVal);
            } catch (Throwable ignored) {

            } finally {
                lock.unlock();
            }
        }

        @Override
        protected void traceTrampolineExceptionImpl(String relLoc, String nameSignature, Throwable e) {
            if (lock.isLocked()) {
                return;
            }

            lock.lock();

            try {
                logTrampolineException(relLoc, nameSignature, e);
            } catch (Throwable ignored) {

            } finally {
                lock.unlock();
            }
        }
    }
}
