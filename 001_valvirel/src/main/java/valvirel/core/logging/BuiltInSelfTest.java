/*
 * Runs named self-test checks that halt the JVM when an enabled check fails. configure parses the
 * option list once. It toggles per-constant flags, can set a report directory, and can print a
 * table of all flags. Callers report a detected invalid condition through failIfEnabled or fail. A
 * disabled check only emits an ERROR telemetry record. An enabled check, or a direct fail, emits a
 * FATAL record, builds a text report of the cause, host jar, current thread and all threads, logs
 * it, optionally writes it to a file, and calls System.exit. Flag state is static and shared
 * without synchronization.
 */
package valvirel.core.logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import jdk.internal.vm.annotation.DontInline;

import valvirel.core.CoreJar;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.config.OptionsTableBuffer;
import valvirel.core.env.BuiltInProfiler;
import valvirel.core.metrics.Metrics;
import valvirel.core.utils.StringUtils;
import valvirel.otel.KeyValue;
import valvirel.otel.LogRecordBuilder;
import valvirel.otel.Severity;
import valvirel.otel.Value;

/**
 * Built-In-Self-Test. Failure causes immediate VM shutdown via {@link System#exit(int)}.
 * <p>
 * Configuration is not synchronized; it is only applied once.
 */
public enum BuiltInSelfTest {
    API_PROTECT("API Protection"),
    ARMR("ARMR Engine"),
    ARMR_PATCH("Patch"),
    CLASSLOADING("Class Loading"),
    DE_ESCALATION("Privilege De-escalation"),
    ENVIRONMENT("Environment"),
    HTTP_INPUT("HTTP Input"),
    HTTP_CSRF("HTTP CSRF"),
    LEXING("Tainted Lexical Analysis"),
    LOGGING("Security Logging"),
    NET("Network"),
    RECOMPILER("Recompiler"),
    REFLECTION("Reflection"),
    SERVLET("Servlet API"),
    SQL("SQL API"),
    TAINTDATA("Memory Tainting Metadata"),
    TAINTING("Memory Tainting"),
    TO_STRING("toString usage limited to debugging"),
    TRAMPOLINES("Trampolines"),
    XXE("External XML Entities");

    /**
     * Commands recognized by configure, compared case-insensitively after trimming; the file
     * prefix is followed by a directory path.
     */
    private static final String SHOW_COMMAND = "show";
    private static final String ALL_COMMAND = "all";
    private static final String STAR_COMMAND = "*";
    private static final String FILE_COMMAND = "file=";

    /**
     * Parts of the report file name: the prefix, a local timestamp in this pattern with
     * millisecond precision, and the suffix.
     */
    private static final String REPORT_FILE_PREFIX = "WRTK-BIST-";
    private static final String REPORT_FILE_TIME_FORMAT = "yyyyMMdd-HHmmss-SSS";
    private static final String REPORT_FILE_SUFFIX = ".log";

    /**
     * Canonical path of a directory that was checked to exist and be writable; null means reports
     * go only to the console log.
     */
    private static String reportDirectory;

    /**
     * Set on the first non-empty configure call so that later calls are ignored.
     */
    private static boolean configured;
    private        boolean enabled;
    private final  String  description;

    public static void configure(final FixedOptionValue<String[]> option) {
        // An empty option applies nothing and leaves configured unset, so a later non-empty call
        // still takes effect.
        if (option.getValue().length == 0 || configured) {
            return;
        }

        configured = true;
        boolean showSettings = false;
        // Settings apply in order, so later ones win: 'all,-sql' enables every test and then
        // disables SQL, while '-sql,all' leaves SQL enabled.
        for (String setting : option.getValue()) {
            setting = setting.trim();

            if (setting.equalsIgnoreCase(SHOW_COMMAND)) {
                showSettings = true;
            } else if (setting.equalsIgnoreCase(ALL_COMMAND) || setting.equalsIgnoreCase(STAR_COMMAND)) {
                for (BuiltInSelfTest test : BuiltInSelfTest.class.getEnumConstants()) {
                    test.enable();
                }
            } else if (setting.regionMatches(true, 0, FILE_COMMAND, 0, FILE_COMMAND.length())) {
                // The rest of the setting after 'file=' is the path; an invalid path logs a severe
                // message and leaves any earlier directory in place.
                String dir = setting.substring(FILE_COMMAND.length(), setting.length());
                try {
                    File dirFile = new File(dir);
                    if (!dirFile.isDirectory()) {
                        throw new IOException("Invalid directory");
                    }
                    if (!dirFile.canWrite()) {
                        throw new IOException("Cannot write to directory");
                    }
                    reportDirectory = dirFile.getCanonicalPath();
                } catch (IOException e) {
                    String msg = e.getMessage();
                    ConsoleLogger.getInstance()
                            .severe("Invalid " + FILE_COMMAND + dir + " for " + option.getFullPropertyName() + (
                                    msg != null ? msg : e.toString()));
                }

            } else if (setting.length() > 0) {
                try {
                    // A leading '-' disables; the remainder is upper-cased and must equal a
                    // constant name, so 'armr_patch' selects ARMR_PATCH while 'API Protection' is
                    // rejected as invalid.
                    boolean disabling = setting.charAt(0) == '-';
                    BuiltInSelfTest test = Enum.valueOf(BuiltInSelfTest.class,
                                                        setting.substring(disabling ? 1 : 0, setting.length()).toUpperCase());
                    if (disabling) {
                        test.disable();
                    } else {
                        test.enable();
                    }

                } catch (IllegalArgumentException e) {
                    ConsoleLogger.getInstance()
                            .severe("Invalid option '" + setting + "' for " + option.getFullPropertyName());
                }
            }
        }

        // Any enabled test forces the table to be shown even without 'show'; the debug line is
        // logged once, not once per test.
        for (BuiltInSelfTest test : values()) {
            if (test.isEnabled()) {
                showSettings = true;
                ConsoleLogger.getInstance()
                        .debug(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST, "Enabled " + option.getFullPropertyName());
                break;
            }
        }

        if (showSettings) {
            showSettings();
        }
    }

    /**
     * Lists every constant by its lower-cased name with its current flag and description, then
     * logs the table.
     */
    private static final void showSettings() {
        OptionsTableBuffer buffer = new OptionsTableBuffer("Built-In-Self-Test Flags");
        for (BuiltInSelfTest selfTest : BuiltInSelfTest.class.getEnumConstants()) {
            buffer.addOptionTableInfo(selfTest.toString().toLowerCase(),
                                      String.valueOf(selfTest.enabled),
                                      selfTest.description);
        }
        buffer.logInfo();
    }

    BuiltInSelfTest(final String description) {
        this.description = description;
    }

    private void enable() {
        this.enabled = true;
    }

    private void disable() {
        this.enabled = false;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Uses the description as the cause, so the report and telemetry name the check itself.
     */
    public void failIfEnabled() {
        failIfEnabled(this.description);
    }

    @DontInline
    public void failIfEnabled(final Object cause) {
        // When disabled, the condition is only recorded as non-fatal telemetry and execution
        // continues.
        if (isEnabled()) {
            fail(cause);
        } else {
            telemetryLog(cause, null, false);
        }
    }

    @DontInline
    public UnsupportedOperationException failIfEnabledWithThrow(final Object cause) {
        if (isEnabled()) {
            fail(cause);
        } else {
            telemetryLog(cause, null, false);
        }
        return unsupported(cause);
    }

    @DontInline
    public UnsupportedOperationException failIfEnabledWithThrow() {
        return failIfEnabledWithThrow(null);
    }

    @DontInline
    public void failIfEnabled(final Object cause, final String... detail) {
        if (isEnabled()) {
            fail(cause, detail);
        } else {
            telemetryLog(cause, detail, false);
        }
    }

    /**
     * Builds the exception handed back to callers. A Throwable cause becomes the chained cause and
     * supplies the message, any other non-null cause contributes its toString, and null leaves
     * both empty.
     */
    private UnsupportedOperationException unsupported(final Object cause) {
        String msg = null;
        Throwable throwable = null;
        // A failing toString or getMessage must not stop the caller from getting an exception, so
        // the message then stays null.
        try {
            if (cause instanceof Throwable) {
                throwable = (Throwable) cause;
                msg = throwable.getMessage();
            } else if (cause != null) {
                msg = cause.toString();
            }
        } catch (Throwable t) {
            // ignore since return value is thrown by the caller
        }
        return new UnsupportedOperationException(msg, throwable);
    }

    @DontInline
    public void fail(final Object cause) {
        fail(cause, (String[]) null);
    }

    @DontInline
    public UnsupportedOperationException failWithThrow(final Object cause) {
        return failWithThrow(cause, (String[]) null);
    }

    @DontInline
    public void fail(final Object cause, final String... detail) {
        // Telemetry is emitted first, as FATAL, before any report step runs or the process exits.
        telemetryLog(cause, detail, true);
        // The report is assembled in memory so that one byte array can go to both the console log
        // and the optional file.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
        final PrintStream out = new PrintStream(buffer);
        printTestInfo(out, this);
        printDetailAndCause(out, cause, detail);
        out.print("Host binary: ");
        printJarManifest(out, CoreJar.getJarFile());
        printCurrentThreadInfo(out);
        printProcessInfo(out);
        publishReportAndShutdown(buffer.toByteArray());
    }

    public UnsupportedOperationException failWithThrow(final Object cause, final String... detail) {
        fail(cause, detail);
        // Reached only if fail returns; the caller then gets an exception to throw.
        return unsupported("JVM shutdown failed");
    }

    private static void printTestInfo(final PrintStream out, final BuiltInSelfTest test) {
        // The name is printed right after this text, giving for example 'BuiltInSelfTest.SQL'.
        out.print("An invalid condition was detected for BuiltInSelfTest.");
        out.println(test.name());
    }

    private static void printJarManifest(final PrintStream out, final File jarFile) {
        // A missing jar path, or one that is not a regular file, yields 'unknown'.
        if (jarFile == null || !jarFile.isFile()) {
            out.println("unknown");
            return;
        }

        // With all three attributes the line reads '"Title version V, Vendor" at <path>'; an
        // absent attribute is skipped, and on IOException only the path is printed.
        try {
            final JarFile jar = new JarFile(jarFile);
            final Attributes attributes = jar.getManifest().getMainAttributes();

            final String name = attributes.getValue("Implementation-Title");
            final StringBuilder sb = new StringBuilder();
            sb.append('"');
            if (name != null) {
                sb.append(name);
            }

            final String version = attributes.getValue("Implementation-Version");
            if (version != null) {
                sb.append(" version " + version);
            }

            final String vendor = attributes.getValue("Implementation-Vendor");
            if (vendor != null) {
                sb.append(", " + vendor);
            }
            jar.close();
            sb.append("\" at ");
            out.print(sb.toString());
        } catch (IOException e) {
            // ignore, the path is printed below
        }
        out.println(jarFile.getAbsolutePath());
    }

    /**
     * print cause exception.
     */
    private static void printDetailAndCause(final PrintStream out, final Object cause, final String... detail) {
        if (detail != null && detail.length > 0) {
            out.print("Detail: ");
            out.println(StringUtils.join(" ", detail));
        }
        out.print("Caused by: ");
        // With no cause, the first frame outside Thread and this class identifies the code that
        // reported the failure.
        if (cause instanceof Throwable) {
            ((Throwable) cause).printStackTrace(out);
        } else if (cause != null) {
            out.println(String.valueOf(cause));
        } else {
            final StackTraceElement[] stack = removeThisClassFrames(Thread.currentThread().getStackTrace());
            out.println(stack.length > 0 ? stack[0].toString() : "unknown");
        }
    }

    private static StackTraceElement[] removeThisClassFrames(final StackTraceElement[] stack) {
        // Skips leading frames from Thread.getStackTrace and this class, so [Thread.getStackTrace,
        // removeThisClassFrames, fail, Caller.check] becomes [Caller.check]; if every frame is
        // skipped, the whole array is returned unchanged.
        for (int i = 0; i < stack.length; ++i) {
            final StackTraceElement stk = stack[i];
            if (!stk.getClassName().equals(Thread.class.getName()) && !stk.getClassName()
                    .equals(BuiltInSelfTest.class.getName())) {
                return Arrays.copyOfRange(stack, i, stack.length);
            }
        }
        return stack;
    }

    private static void printCurrentThreadInfo(final PrintStream out) {
        out.println("---------------  T H R E A D  ---------------");
        out.print("Current thread: ");
        final Thread current = Thread.currentThread();
        printThreadDetail(out, current);
        for (StackTraceElement stk : removeThisClassFrames(current.getStackTrace())) {
            out.print("\tat ");
            out.print(stk.getClassName());
            out.print(".");
            out.print(stk.getMethodName());
            out.print("(");
            out.print(stk.getFileName());
            out.print(":");
            out.print(stk.getLineNumber());
            out.println(")");
        }
    }

    private static void printProcessInfo(final PrintStream out) {
        out.println("---------------  P R O C E S S  ---------------");
        out.println("Command line: ");
        // Prints the launch command from this JVM property; if the property is unset, the line
        // reads 'null'.
        out.println(System.getProperty("sun.java.command"));
        out.println("All threads: ( => current thread )");
        final Thread current = Thread.currentThread();
        // Covers each live thread in the map's iteration order and marks the current one with
        // '=>'.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            out.print(thread == current ? "=>" : "  ");
            printThreadDetail(out, thread);
        }
    }

    private static void printThreadDetail(final PrintStream out, final Thread thread) {
        out.print(thread.getClass().getName());
        out.print(" \"");
        out.print(thread.getName());
        out.println('"');
    }

    private static void publishReportAndShutdown(final byte[] bytes) {
        BuiltInProfiler.showNow();

        // Decodes with the platform default charset, the same one the PrintStream used to encode.
        final String output = new String(bytes);
        ConsoleLogger.getInstance().severe(output);

        if (reportDirectory != null) {
            try {
                final StringBuilder sb = new StringBuilder();
                sb.append(REPORT_FILE_PREFIX);
                // The file is named from the prefix, a timestamp in the pattern above and '.log',
                // inside the configured directory; any error while writing is ignored so that
                // shutdown still happens.
                sb.append(new SimpleDateFormat(REPORT_FILE_TIME_FORMAT).format(new Date()));
                sb.append(REPORT_FILE_SUFFIX);
                final File file = new File(reportDirectory, sb.toString());
                final FileOutputStream out = new FileOutputStream(file);
                out.write(bytes);
                out.flush();
                out.close();
            } catch (Throwable e) {
                // ignore
            }
        }
        // Exits with status -1 whether or not the file was written.
        System.exit(-1); // SHUTDOWN!
    }

    /**
     * Shared empty list used when details are null or empty.
     */
    private static final Value<?> EMPTY_VALUE_LIST = Value.of(new Value<?>[0]);

    /**
     * build and emit a log record for this BuiltInSelfTest analogous to what's sent to
     * {@link ConsoleLogger#severe(String)} and/or {@link System#exit(int)}.
     *
     * @param cause   the cause of the failure
     * @param details the details or context under which the failure occurred
     * @param abort   whether or not the JVM will be aborted
     */
    private void telemetryLog(final Object cause, final String[] details, final boolean abort) {
        final LogRecordBuilder builder = Metrics.logRecordBuilder();
        // FATAL marks a failure that ends the JVM; ERROR marks a disabled check that only reports.
        builder.setSeverity(abort ? Severity.FATAL : Severity.ERROR);
        builder.setEventName("bist_failure");
        // The cause goes through String.valueOf, so a null cause is recorded as the text 'null'.
        builder.setBody(Value.of(KeyValue.of("description", Value.of(this.description)),
                                 KeyValue.of("cause", Value.of(String.valueOf(cause))),
                                 KeyValue.of("details", toValueList(details))));
        builder.setAttribute(Metrics.BIST_TYPE, this.name());
        builder.emit();
    }

    /**
     * Null elements become empty strings, so the list keeps one entry per detail.
     */
    private static Value<?> toValueList(final String[] details) {
        if (details == null || details.length == 0) {
            return EMPTY_VALUE_LIST;
        }
        final Value<?>[] values = new Value<?>[details.length];
        for (int i = 0; i < details.length; i++) {
            values[i] = Value.of(details[i] != null ? details[i] : "");
        }
        return Value.of(values);
    }
}
