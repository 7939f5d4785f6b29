/*
 * Holds the exception tracing filter and formats trace output. configure builds a Configuration
 * from agent options only when tracing is switched on, and enabled reports whether that happened.
 * traceThrow and traceCatch are reached through the trampoline installed by
 * TraceExceptionsTransformer; they filter the exception's exact class name against the
 * configuration and log a message plus stack trace at debug level.
 */
package valvirel.core.env;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.config.FixedOptionKey;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.utils.ClassName;
import valvirel.core.utils.ReentrancyLock;

public final class TraceExceptions {

	/**
	 * This stays null until configure succeeds, and null means tracing is off.
	 */
	static Configuration configuration;

	static class Configuration {
		final HashSet<ClassName> enabledClasses, disabledClasses;

		Configuration(HashSet<ClassName> enabledClasses, HashSet<ClassName> disabledClasses) {
			this.enabledClasses = enabledClasses;
			this.disabledClasses = disabledClasses;
		}

		public boolean matches(ClassName className) {
			// A null set means no restriction, and the disabled set wins over the enabled one:
			// with enabled {A, B} and disabled {B}, only A matches. The lookup uses the
			// exception's exact class, so a subclass of a listed exception does not match.
			return (enabledClasses == null || enabledClasses.contains(className)) && (disabledClasses == null || !disabledClasses.contains(className));
		}
	}

	public static boolean enabled() {
		return configuration != null;
	}

	public static boolean configure(AgentOptions options) {
		if (!options.get(DebugOptionsAgentConfig.TRACE_EXCEPTIONS).getValue()) {
			return false;
		}

		configuration = new Configuration(
				fromOptions(options, DebugOptionsAgentConfig.TRACE_EXCEPTIONS_ENABLE),
				fromOptions(options, DebugOptionsAgentConfig.TRACE_EXCEPTIONS_DISABLE)
		);

		return true;
	}

	private static HashSet<ClassName> fromOptions(AgentOptions options, FixedOptionKey<String[]> key) {
		return fromOptions(options.get(key).getValue());
	}

	static HashSet<ClassName> fromOptions(String... classNames) {
		// An absent or empty option yields null rather than an empty set, which matches treats as
		// accepting every class.
		if (classNames == null || classNames.length == 0) return null;

		var set = new HashSet<ClassName>();
		for (var className : classNames) {
			set.add(ClassName.fromDotName(className));
		}

		return set;
	}

	static void traceThrow(Throwable t, String className) {
		traceException(true, t, className);
	}

	static void traceCatch(Throwable t, String className) {
		traceException(false, t, className);
	}

	// Guards against re-entrant invocation, e.g. from the log statement below
	// or from code which is itself traced to throw or catch exceptions.

	private static final ReentrancyLock REENTRANCY_LOCK = new ReentrancyLock();

	private static void traceException(boolean isThrow, Throwable t, String className) {
		// The lock is checked before locking, so a nested call made while a trace is being written
		// returns at once instead of tracing again.
		if (REENTRANCY_LOCK.isLocked() || !enabled()) return;

		REENTRANCY_LOCK.lock();
		try {
			ClassName exceptionClassName = ClassName.fromDotName(t.getClass().getName());
			if (!configuration.matches(exceptionClassName)) return;

			StringWriter stringWriter = new StringWriter();
			PrintWriter pw = new PrintWriter(stringWriter);
			// The header line names the direction and the reporting class; the full stack trace
			// follows in the same log entry.
			pw.printf("Exception %s in %s: %s%n", isThrow ? "thrown" : "caught", className, t);
			t.printStackTrace(pw);
			VMLog.debug(LogCategory.EXCEPTION_TRACER, stringWriter.toString());
		} finally {
			REENTRANCY_LOCK.unlock();
		}
	}
}
