/*
 * Writes the agent's log lines to an optional append-mode file and mirrors each logging call as a
 * telemetry log record through Metrics. configureInstance resolves the target file, builds the
 * category filter and replaces the static INSTANCE that the public debug, info and warn methods
 * delegate to. Each call emits telemetry first. writeOut then filters by file and category,
 * formats a timestamped line and reports whether it wrote, so the Throwable variants print a stack
 * trace only after a header line.
 */
package valvirel.core.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

import valvirel.core.ai.AgentInterface;
import valvirel.core.ai.Capabilities;
import valvirel.core.metrics.Metrics;
import valvirel.core.utils.StringUtils;
import valvirel.otel.LogRecordBuilder;

public final class VMLog implements Log {
    @SuppressWarnings("WeakerAccess")
	public static final String DATE_TIME_FORMAT = "yyyy.MM.dd HH:mm:ss.SSS";
	/**
	 * SimpleDateFormat keeps mutable state and is not thread-safe, so writeOut formats only while
	 * holding this object's monitor.
	 */
	private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat(DATE_TIME_FORMAT);

	/**
	 * File stream from configureInstance. It is null when no path was given or the file could not
	 * be opened, which turns off all text output but not telemetry.
	 */
	private final PrintStream log;
	/**
	 * Extra PrintStream over log, used only for stack traces. It is null exactly when log is null,
	 * and logThrowable runs only after writeOut has written a line, so it is never null there.
	 */
	private final PrintStream logStream;
	private final Set<LogCategory> logCategories;
	private final int numberOfCallersToPrint;

	/**
	 * Set only by configureInstance. The static logging methods dereference it, so
	 * configureInstance must run before any of them.
	 */
	private static VMLog INSTANCE;

    /**
     * Configures VMLog global singleton
     *
     * @param loggingPathOrDirectory Path to log file or directory (if it is a directory, a log file name containing the boot timestamp and PID is generated in it)
     * @param numberOfCallersToPrint Number of callers (stack frames) to print in traced messages
     * @param optionDebugLogCategories Names of the log categories to print
     */
	@SuppressWarnings("WeakerAccess")
	public static void configureInstance(
        String loggingPathOrDirectory,
        int numberOfCallersToPrint,
        String[] optionDebugLogCategories) {
		final String loggingPath;

		// A blank path means no file. An existing directory gets a generated file name, and
		// anything else, including a path that does not exist yet, is used as the file itself.
		if (!StringUtils.isBlank(loggingPathOrDirectory)) {
			File f = new File(loggingPathOrDirectory);

			final boolean useDefaultNaming;

			useDefaultNaming = f.exists() && f.isDirectory();

			if (useDefaultNaming) {
				// For example, timestamp 123 and pid 45 give vm_ts123_pid45.log inside the
				// directory.
				String logFileName = "vm" +
					"_ts" + getLogTimeStamp() +
					"_pid" + getPID() + ".log";
				loggingPath = new File(loggingPathOrDirectory, logFileName).getAbsolutePath();
			} else {
				loggingPath = loggingPathOrDirectory;
			}
		} else {
			loggingPath = null;
		}

		Set<LogCategory> logCategories = LogCategory.fromNames(optionDebugLogCategories);
		
		PrintStream ps;

		if (StringUtils.isNullOrEmpty(loggingPath)) {
			ps = null;
		} else {
			ps = makeOutputStream(loggingPath);
		}

		INSTANCE = new VMLog(ps, logCategories, numberOfCallersToPrint);
	}

	static Log getInstance() {
		return INSTANCE;
	}

	VMLog(
		PrintStream ps,
		Set<LogCategory> logCategories,
		int numberOfCallersToPrint) {
		this.log = ps;
		this.logCategories = logCategories;
		this.numberOfCallersToPrint = numberOfCallersToPrint;
		this.logStream = ps == null ? null : new PrintStream(ps);
	}

	private static long getLogTimeStamp() {
		return AgentInterface.getCapability(Capabilities.AGENT_BOOT_TIMESTAMP, System.currentTimeMillis());
	}

	private static String getPID() {
		return StringUtils.substringTo(ManagementFactory.getRuntimeMXBean().getName(), "@");
	}

    private static PrintStream makeOutputStream(String path) {
		try {
			// The true flag opens the file in append mode, so reconfiguring onto an existing file
			// keeps its earlier content.
			return new PrintStream(new FileOutputStream(path, true));
		} catch (FileNotFoundException e) {
			// A failed open is reported on stderr and yields null, leaving file logging off
			// instead of throwing.
			System.err.println("Cannot open '" + path + "' for writing.");
			return null;
		}
	}

	/**
	 * Discards every write. getDebugStream returns it when no file is open, so callers always get
	 * a usable stream.
	 */
	private final static class NopeOutputStream extends OutputStream {
        @Override public void write(int i) throws IOException { }
		@Override public void write(byte[] bytes) throws IOException { }
		@Override public void write(byte[] bytes, int i, int i1) throws IOException { }
		@Override public void flush() throws IOException { }
		@Override public void close() throws IOException { }
	}

    /**
     * Returns true only when a line was actually written; callers use this to decide whether to
     * follow it with a stack trace.
     */
    private boolean writeOut(LogLevel level, LogCategory cat, Object message, LogKV[] attributes) {
		if (log == null) {
			return false;
		}

		if (logCategories.contains(cat) == false) {
			return false;
		}

		// For example, a level printing as DEBUG with category HOOK_TRACER gives
		// DEBUG.HOOK_TRACER, and a null category gives DEBUG_.
		final String levelCategoryDesc =
			level.toString() +
			(cat == null ? "_" : "." + cat.name());
		
		final String timestamp;

		synchronized (TIMESTAMP_FORMAT) {
			final Calendar cal = Calendar.getInstance();

			timestamp = TIMESTAMP_FORMAT.format(cal.getTime());
		}

		// Attributes are appended as space-separated key=value pairs, so message hi with a=1 and
		// b=2 becomes hi a=1 b=2.
		if (attributes != null && attributes.length > 0) {
			StringBuilder sb = new StringBuilder();

			sb.append(message);

			for (LogKV attr: attributes) {
				sb.append(' ');

				sb.append(attr.getKey());
				sb.append('=');
				sb.append(attr.getValue());
			}

			message = sb.toString();
		}

		log.println(String.format("%s: [%s] %s", timestamp, levelCategoryDesc, message));

		return true;
	}

	/**
	 * Telemetry gets the bare message, while the file line carries the caller list appended by
	 * formatCallers.
	 */
	private void logGenericWithTrace(LogLevel level, LogCategory cat, String message, LogKV[] attrs) {
        writeOutTelemetry(level, cat, message, attrs);
        writeOut(level, cat,
			formatCallers(message),
			attrs);
	}

	void logGeneric(LogLevel level, LogCategory cat, String message) {
		logGeneric(level, cat, message, null);
	}

	void logGeneric(LogLevel level, LogCategory cat, String message, LogKV[] attrs) {
        writeOutTelemetry(level, cat, message, attrs);
        writeOut(level, cat, message, attrs);
	}

	private void logGenericWithTrace(LogLevel level, LogCategory cat, Throwable t, LogKV[] attrs) {
        writeOutTelemetry(level, cat, t, attrs);

		// With an empty message, the header line is just the caller list, followed by the stack
		// trace.
		String tmp =
			formatCallers("");

		if (writeOut(level, cat, tmp, attrs)) {
			logThrowable(t);
		}
	}

	private void logGeneric(LogLevel level, LogCategory cat, Throwable t, LogKV[] attrs) {
        writeOutTelemetry(level, cat, t, attrs);

		if (writeOut(level, cat, "stack trace:", attrs)) {
			logThrowable(t);
		}
	}

	private void logThrowable(Throwable t) {
		// Locking the trace stream keeps two concurrent stack traces from interleaving with each
		// other.
		synchronized (logStream) {
            t.printStackTrace(logStream);
            logStream.flush();
		}
	}

    public static void debugWithTrace(LogCategory cat, Throwable t) {
        INSTANCE.logGenericWithTrace(LogLevel.DEBUG, cat, t, null);
    }

    public static void debugWithTrace(LogCategory cat, Throwable t, LogKV... attrs) {
        INSTANCE.logGenericWithTrace(LogLevel.DEBUG, cat, t, attrs);
    }

    public static void debugWithTrace(LogCategory cat, String message) {
		INSTANCE.logGenericWithTrace(LogLevel.DEBUG, cat, message, null);
	}

	public static void debugWithTrace(LogCategory cat, String message, LogKV... attrs) {
		INSTANCE.logGenericWithTrace(LogLevel.DEBUG, cat, message, attrs);
	}

    public static void debug(LogCategory cat, Throwable t) {
        INSTANCE.logGeneric(LogLevel.DEBUG, cat, t, null);
    }

    public static void debug(LogCategory cat, Throwable t, LogKV... attrs) {
        INSTANCE.logGeneric(LogLevel.DEBUG, cat, t, attrs);
    }

    public static void debug(LogCategory cat, String message) {
		INSTANCE.logGeneric(LogLevel.DEBUG, cat, message, null);
	}

	public static void debug(LogCategory cat, String message, LogKV... attrs) {
		INSTANCE.logGeneric(LogLevel.DEBUG, cat, message, attrs);
	}

    public static void info(LogCategory cat, Throwable t) {
        INSTANCE.logGeneric(LogLevel.INFO, cat, t, null);
    }

    public static void info(LogCategory cat, Throwable t, LogKV... attrs) {
        INSTANCE.logGeneric(LogLevel.INFO, cat, t, attrs);
    }

    public static void info(LogCategory cat, String message) {
		INSTANCE.logGeneric(LogLevel.INFO, cat, message, null);
	}

	public static void info(LogCategory cat, String message, LogKV... attrs) {
		INSTANCE.logGeneric(LogLevel.INFO, cat, message, attrs);
	}

    public static void warn(LogCategory cat, Throwable t) {
        INSTANCE.logGeneric(LogLevel.WARN, cat, t, null);
    }

    public static void warn(LogCategory cat, Throwable t, LogKV... attrs) {
        INSTANCE.logGeneric(LogLevel.WARN, cat, t, attrs);
    }

    public static void warn(LogCategory cat, String message) {
		INSTANCE.logGeneric(LogLevel.WARN, cat, message, null);
	}

	public static void warn(LogCategory cat, String message, LogKV... attrs) {
		INSTANCE.logGeneric(LogLevel.WARN, cat, message, attrs);
	}

	public static OutputStream getDebugStream() {
		PrintStream ps = INSTANCE.log;

		return ps != null ? ps : new NopeOutputStream();
	}

	private String[] getCallerClasses() {
		return getCallerClass(numberOfCallersToPrint);
	}

	/**
	 * Walks the current thread's stack and collects up to numberOfCallers frames whose text does
	 * not start with this class's name, so frames of VMLog and its nested classes are skipped.
	 */
	private static String[] getCallerClass(int numberOfCallers) {
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();

        if (traceElements == null) {
            return new String[] { "<trace unavailable>" };
        }

        int remainingCallers = numberOfCallers;

        ArrayList<String> callerList = new ArrayList<>();

        final String logClassName = VMLog.class.getName();

		// Index 0 is the getStackTrace frame itself, so the walk starts at 1. With numberOfCallers
		// 0 the loop never runs and the list is empty.
		for (int i = 1; i < traceElements.length && remainingCallers > 0; i++) {
            String el = traceElements[i].toString();

            if (! el.startsWith(logClassName)) {
                callerList.add(el);
                remainingCallers--;
            }
        }

		return callerList.toArray(new String[]{});
	}

	private String formatCallers(String message) {
		String[] callers = getCallerClasses();

        // For example, message hi with callers A.f and B.g yields hi <CALLERS: A.f, B.g>.
        return String.format("%s <CALLERS: %s>", message, StringUtils.join(callers, ", "));
    }

    @Override
    public void log(LogLevel level, LogCategory category, Throwable exc) {
        logGeneric(level, category, exc, null);
    }

    @Override
    public void log(LogLevel level, LogCategory category, String message) {
        logGeneric(level, category, message, null);
    }

    private void writeOutTelemetry(LogLevel level, LogCategory category, Throwable exc, LogKV[] attrs) {
        StringWriter sw = new StringWriter();

        // The telemetry body is the exception's own text on one line, followed by its full printed
        // stack trace.
        sw.append(exc.toString()).append('\n');
        exc.printStackTrace(new PrintWriter(sw));

        writeOutTelemetry(level, category, sw.toString(), attrs);
    }

    /**
     * Runs before writeOut and ignores the file and category filter, so calls reach telemetry even
     * when nothing is written to the file.
     */
    private void writeOutTelemetry(LogLevel level, LogCategory category, String message, LogKV[] attrs) {
        LogRecordBuilder logRecordBuilder = Metrics.logRecordBuilder()
            .setSeverity(level.otelSeverity)
            .setBody(message)
            .setAttribute(Metrics.LOG_CATEGORY, category.name());

        if (attrs != null) {
            for (LogKV attr : attrs) {
                logRecordBuilder.setAttribute(attr.getKey(), attr.getValue());
            }
        }

        logRecordBuilder.emit();
    }
}
