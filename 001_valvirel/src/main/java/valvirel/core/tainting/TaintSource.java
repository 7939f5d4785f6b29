package valvirel.core.tainting;

import java.util.EnumSet;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;

/**
 * Each distinct source of tainted data modeled in tainting mode.
 *
 */
public enum TaintSource {
	// --------------------------------------------------------------------
	// Default sources:
	// --------------------------------------------------------------------

	/**
	 * Data from HttpServletRequest is tainted.
	 */
	HTTP_SERVLET,

	/**
	 * Data from cookie in the body of HttpServletRequest is tainted.
	 *
	 * {@code Cookie[] javax.servlet.http.HttpServletRequest.getCookies()}
	 */
	HTTP_COOKIE,

	// --------------------------------------------------------------------
	// Internal sources:
	// --------------------------------------------------------------------

	/**
	 * Data from a java.sql.ResultSet is tainted.
	 *
	 *<br />
	 * {@code byte[] java.sql.ResultSet.getBytes(String)}<br />
	 * {@code String java.sql.ResultSet.getString(String)}
	 *<br />
	 */
	DATABASE,

	/**
	 * Data, as represented by the class's state fields, returned by using
	 * java.io.ObjectInputStream.readObject is tainted.
	 */
	JAVA_DESERIALIZATION,

	/**
	 * Data, as represented by the object graph generated from the
	 * xml parser, is tainted.
	 */
	XML_DESERIALIZATION,

	// --------------------------------------------------------------------
	// Built-in self test sources:
	// --------------------------------------------------------------------

	BUILT_IN_SELF_TEST,

	// --------------------------------------------------------------------
	// Unit tests sources:
	// --------------------------------------------------------------------

	/**
	 * Internal source used for unit tests to quickly define a taint
	 * source.
	 */
	UNIT_TEST;

	// ========================================================================

	/**
	 * The set of default sources.
	 */
	public final static EnumSet<TaintSource> DEFAULT_SOURCES =
		EnumSet.of(
			HTTP_SERVLET,
			HTTP_COOKIE);

	/**
	 * The set of all sources.
	 */
	public final static EnumSet<TaintSource> ALL_SOURCES =
		EnumSet.allOf(TaintSource.class);

	// ========================================================================

	/**
	 * Returns all sources, leaving out DATABASE, JAVA_DESERIALIZATION and
	 * XML_DESERIALIZATION unless USE_INTERNAL_SOURCES is enabled.
	 */
	public static EnumSet<TaintSource> getActive(final AgentOptions config) {
		// A fresh copy lets callers change the set without touching ALL_SOURCES.
		// BUILT_IN_SELF_TEST and UNIT_TEST are always included, and DEFAULT_SOURCES is not
		// consulted here.
		final EnumSet<TaintSource> result = EnumSet.copyOf(
			TaintSource.ALL_SOURCES);
		// The option value must be a Boolean. A null value fails on unboxing here instead of
		// counting as false.
		if (!((Boolean)config.get(DebugOptionsAgentConfig.USE_INTERNAL_SOURCES).getValue())) {
			result.remove(TaintSource.DATABASE);
			result.remove(TaintSource.JAVA_DESERIALIZATION);
			result.remove(TaintSource.XML_DESERIALIZATION);
		}
		return result;
	}
}
