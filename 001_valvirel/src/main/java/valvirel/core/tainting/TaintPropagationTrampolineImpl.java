/*
 * Carries per-character and per-byte taint from the inputs of hooked JDK and library calls to
 * their outputs. The hooked calls cover path normalization, array copies, StringJoiner, regex
 * replacement, URL and path encoding, Base64, SQL escaping, UnixPath/URI conversion and two Spring
 * string utilities. Each hook reads the input's TaintData array from the TaintingService and
 * returns the plain result when there is none. Otherwise it builds a taint array laid out for the
 * output and attaches it, asking TaintDataOperations whether one is needed and how to lay it out.
 * Path hooks instead return an action object: Action.NOP for untainted input, or a ReturnAction
 * holding a taint-aware result. Private JDK fields and methods are reached through static
 * FieldAccess and MethodAccess handles shared by all instances.
 */
package valvirel.core.tainting;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.tainting.io.UnixFileSystemWithTaintPropagation;
import valvirel.core.tainting.io.WinNTFileSystemWithTaintPropagation;
import valvirel.core.trampolines.TaintPropagationTrampolineSPI;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;

/**
 * Many overrides receive both the hooked call's arguments and its already computed result. They
 * return that result, return a tainted copy of it, or set taint on an output array or builder in
 * place.
 */
public class TaintPropagationTrampolineImpl extends TaintPropagationTrampolineSPI {
	public TaintPropagationTrampolineImpl(
		TaintingService taintingService,
		TaintDataOperations taintDataOps,
		StringBuilderTrampolineImpl stringBilderFactory) {
		this.taintingService = taintingService;
		this.taintDataOps = taintDataOps;
		// The WinNT helper is built once from the tainting service and the StringBuilder
		// trampoline. The Unix helper is used through a static normalize method, so it needs no
		// field.
		this.winntFileSystemPropagation =
			WinNTFileSystemWithTaintPropagation.makeWinNTFileSystemWithTaintPropagation(
				taintingService,
				stringBilderFactory);
	}

	// ========================================================================

	private final TaintingService taintingService;
	/**
	 * Decides, from input taint and output length, whether a taint array must be built, and
	 * computes the concatenated, fuzzy, Base64 and quoted layouts.
	 */
	private final TaintDataOperations taintDataOps;
	private final WinNTFileSystemWithTaintPropagation winntFileSystemPropagation;

	// ========================================================================
	// java.io.UnixFileSystem

	@Override
	public Object ioNormalizeUnixPath(Object ignored, String s) {
		// The file system instance argument is not needed, because normalization depends only on
		// the string.
		return normalizeUnixPath(s);
	}

	// ========================================================================
	// sun.nio.fs.UnixPath

	@Override
	public Object nioNormalizeUnixPath(String s) {
		return normalizeUnixPath(s);
	}

	/**
	 * Untainted input yields Action.NOP. Tainted input yields a ReturnAction carrying the string
	 * normalized by the taint-aware Unix helper.
	 */
	private Object normalizeUnixPath(String s) {
		if (taintingService.isNotTainted(s)) {
			return Action.NOP;
		} else {
			return new ReturnAction(UnixFileSystemWithTaintPropagation.normalize(s));
		}
	}

	// ========================================================================
	// java.io.WinNTFileSystem

	@Override
	public Object normalizeWinNTPath(Object ignored, String s) {
		if (taintingService.isNotTainted(s)) {
			return Action.NOP;
		} else {
			return new ReturnAction(winntFileSystemPropagation.normalize(s));
		}
	}

	@Override
	protected Object resolveWinNTPath(Object ignored, String parent, String child) {
		// Both parts must be untainted to skip. Taint on either the parent or the child sends the
		// resolution through the WinNT helper.
		if (taintingService.isNotTainted(parent) && taintingService.isNotTainted(child)) {
			return Action.NOP;
		} else {
			return new ReturnAction(winntFileSystemPropagation.resolve(parent, child));
		}
	}

	// ========================================================================
	// System.arraycopy && java.util.Arrays.copyOf

	@Override
	protected void bytecopyImpl(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
		// Only the source's taint is read. updateTaintData gets the same positions and length as
		// the copy, so taint of src[srcPos, srcPos+length) lands at dst[dstPos, ...).
		final TaintData[] taintData = taintingService.getTaintData(src);
		taintingService.updateTaintData(dst, dstPos, taintData, srcPos, length);
	}

	@Override
	protected void charcopyImpl(char[] src, int srcPos, char[] dst, int dstPos, int length) {
		final TaintData[] taintData = taintingService.getTaintData(src);
		taintingService.updateTaintData(dst, dstPos, taintData, srcPos, length);
	}

	@Override
	protected byte[] copyOfImpl(byte[] original, int newLength) {
		// The data is copied with the library call first and taint is attached afterwards, so an
		// untainted original yields an ordinary copy.
		final byte[] copy = Arrays.copyOf(original, newLength);
		copyOfImpl(original, newLength, copy);
		return copy;
	}

	private void copyOfImpl(byte[] original, int newLength, byte[] copy) {
		final TaintData[] taintData = taintingService.getTaintData(original);
		if (taintData != null) {
			// Arrays.copyOf truncates or pads with null, keeping the taint array the copy's
			// length. A 4-element original copied to length 6 gets taint [t0,t1,t2,t3,null,null].
			final TaintData[] datas = Arrays.copyOf(taintData, newLength);
			taintingService.setTaintData(copy, datas);
		}
	}

	@Override
	protected char[] copyOfImpl(char[] original, int newLength) {
		final char[] copy = Arrays.copyOf(original, newLength);
		copyOfImpl(original, newLength, copy);
		return copy;
	}

	private void copyOfImpl(char[] original, int newLength, char[] copy) {
		final TaintData[] taintData = taintingService.getTaintData(original);
		if (taintData != null) {
			final TaintData[] datas = Arrays.copyOf(taintData, newLength);
			taintingService.setTaintData(copy, datas);
		}
	}

	@Override
	protected byte[] copyOfRangeImpl(byte[] original, int from, int to) {
		final byte[] copy = Arrays.copyOfRange(original, from, to);
		copyOfImpl(original, from, to, copy);
		return copy;
	}

	private void copyOfImpl(byte[] original, int from, int to, byte[] copy) {
		final TaintData[] taintData = taintingService.getTaintData(original);
		if (taintData != null) {
			// The same bounds as the data copy keep taint aligned. From 2 to 5 gives taint
			// [t2,t3,t4], and a to beyond the original's end pads with null.
			final TaintData[] datas = Arrays.copyOfRange(taintData, from, to);
			taintingService.setTaintData(copy, datas);
		}
	}

	@Override
	protected char[] copyOfRangeImpl(char[] original, int from, int to) {
		final char[] copy = Arrays.copyOfRange(original, from, to);
		copyOfImpl(original, from, to, copy);
		return copy;
	}

	private void copyOfImpl(char[] original, int from, int to, char[] copy) {
		final TaintData[] taintData = taintingService.getTaintData(original);
		if (taintData != null) {
			final TaintData[] datas = Arrays.copyOfRange(taintData, from, to);
			taintingService.setTaintData(copy, datas);
		}
	}

	// ========================================================================
	// java.util.StringJoiner

	@Override
	protected String stringJoiner_toStringImpl(Object joiner, String result) {
		// The private elts and size fields of StringJoiner are read reflectively. If that access
		// is not supported on the running JDK, the result is returned without taint.
		if (!ELTS_FIELD_ACCESS.isSupported()) return result;

		final String[] elts = ELTS_FIELD_ACCESS.getObject(joiner);
		if (elts == null || elts.length == 0) return result;

		boolean tainted = false;
		// Only the first size slots of elts hold added elements, so both loops stop at size rather
		// than elts.length.
		int size = SIZE_FIELD_ACCESS.getInt(joiner);
		for (int i = 0; i < size; i++) {
			// The loop breaks at the first tainted element, so tainted stays false only when every
			// element is untainted.
			tainted = taintingService.isTainted(elts[i]);
			if (tainted) break;
		}

		if (!tainted) {
			return result;
		}

		// One taint array per element is gathered, null for untainted ones. requiresConcat then
		// decides, from these and the result length, whether a tainted copy is needed.
		TaintData[][] datas = new TaintData[size][];
		for (int i = 0; i < size; i++) {
			datas[i] = taintingService.getTaintData(elts[i]);
		}

		if (taintDataOps.requiresConcat(datas, elts, result.length())) {
			return taintingService.newTaintedString(
				result,
				taintDataOps.concat(datas, elts, result.length()));
		} else {
			return result;
		}
	}

	private final static FieldAccess<String[]> ELTS_FIELD_ACCESS = new FieldAccess<String[]>("java/util/StringJoiner.elts");
	private final static FieldAccess<Integer> SIZE_FIELD_ACCESS = new FieldAccess<Integer>("java/util/StringJoiner.size");

	// ========================================================================
	// java.util.regex.Matcher

	@Override
	protected Object appendReplacementImpl(Matcher m, StringBuffer sb, String repl) {
		// With no taint on the replacement, the library call runs unchanged and nothing else is
		// done.
		TaintData[] replTaintData = taintingService.getTaintData(repl);
		if (replTaintData == null)
			return m.appendReplacement(sb, repl);

		// Both offsets are taken before the call, since appendReplacement grows sb and moves the
		// last append position. It first appends the input between that position and the match
		// start, then the replacement. With sb length 5, last append position 10 and match start
		// 14, the replacement begins at index 5 + 4 = 9.
		int sbOffset = sb.length();
		int matchOffset = m.start() - Matcher_lastAppendPosition(m);
		m.appendReplacement(sb, repl);
		TaintData[] sbTaintData = taintingService.getTaintData(sb);
		// If the buffer has no taint array yet, one is allocated only when the operations allow it
		// for the new length. It is sized from both length and capacity.
		if (sbTaintData == null && taintDataOps.shouldPropagateRegexReplacementTaint(sb.length())) {
			sbTaintData = taintDataOps.allocatePropagateRegexReplacementTaint(
				sb.length(),
				sb.capacity());
		}

		if (sbTaintData != null) {
			// Literal taint is written into the array first, then handed to updateTaintData
			// together with the replacement's taint.
			propagateReplacementTaint(sbTaintData, sbOffset + matchOffset, repl, replTaintData, m);
			taintingService.updateTaintData(sb, replTaintData, sbTaintData);
		}

		// The matcher is returned, as appendReplacement itself returns it.
		return m;
	}

	@Override
	protected Object appendReplacementImpl(Matcher m, StringBuilder sb, String repl) {
		TaintData[] replTaintData = taintingService.getTaintData(repl);
		// The StringBuilder overload of appendReplacement is invoked through a reflective
		// MethodAccess handle rather than called directly.
		if (replTaintData == null)
			return Matcher_appendReplacementStringBuilder.invoke(m, sb, repl);

		int sbOffset = sb.length();
		int matchOffset = m.start() - Matcher_lastAppendPosition(m);
		// Same steps as the StringBuffer version; only the way appendReplacement is invoked
		// differs.
		Matcher_appendReplacementStringBuilder.invoke(m, sb, repl);
		TaintData[] sbTaintData = taintingService.getTaintData(sb);
		if (sbTaintData == null && taintDataOps.shouldPropagateRegexReplacementTaint(sb.length())) {
			sbTaintData = taintDataOps.allocatePropagateRegexReplacementTaint(
				sb.length(),
				sb.capacity());
		}

		if (sbTaintData != null) {
			propagateReplacementTaint(sbTaintData, sbOffset + matchOffset, repl, replTaintData, m);
			taintingService.updateTaintData(sb, replTaintData, sbTaintData);
		}

		return m;
	}

	/**
	 * Walks the template as appendReplacement reads it and writes each literal character's taint
	 * to its output position, starting at sbOffset. Example: x$1y, with group 1 matching abc, puts
	 * x's taint at sbOffset, skips three positions, then puts y's taint at sbOffset + 4. Positions
	 * filled by group text keep whatever sbTaintData already holds.
	 */
	private void propagateReplacementTaint(
			final TaintData[] sbTaintData,
			final int sbOffset,
			final String repl,
			final TaintData[] replTaintData,
			final Matcher m) {
		final int groupCount = m.groupCount();
		int sbPos = sbOffset;
		int replPos = 0;
		while (replPos < repl.length()) {
			switch (repl.charAt(replPos)) {
			case '$': {
				replPos++;
				int groupIndex;
				if (repl.charAt(replPos) != '{') {
					// Numbered group reference: take digits while they still form a valid group index
					groupIndex = repl.charAt(replPos++) - '0';

					for (; replPos < repl.length(); ++replPos) {
						final char c = repl.charAt(replPos);
						if ('0' <= c && c <= '9') {
							// Digits are taken only while the index stays within groupCount. With
							// 12 groups, $123 reads 1, then 12, then stops before 3, which is then
							// handled as a literal character.
							final int newGroupIndex = 10 * groupIndex + (c - '0');
							if (groupCount < newGroupIndex) {
								break;
							}
							groupIndex = newGroupIndex;
						} else {
							break;
						}
					}
				} else {
					replPos++;

					// No check is performed for the well formedness of this
					// tag... when the tag is malformed, an exception will
					// be generated by the unfiltered call to appendReplacement.
					final int groupNameBegin = replPos;
					while (repl.charAt(replPos) != '}') {
						replPos++;
					}

					// The name ends just before the closing brace, and the post-increment moves
					// replPos past that brace.
					final String groupName = repl.substring(groupNameBegin, replPos++);
					final Pattern parentPattern = Matcher_parentPattern(m);
					// The name is resolved through the pattern's private named-group map, fetched
					// by a reflective call.
					groupIndex = Pattern_namedGroups(parentPattern).get(groupName);
				}

				final int groupStart = m.start(groupIndex);
				final int groupEnd = m.end(groupIndex);
				// A group that took no part in the match reports -1 and adds no characters, so
				// sbPos stays put.
				if (groupStart != -1 && groupEnd != -1) {
					sbPos += (groupEnd - groupStart);
				}

				break;
			}

			case '\\':
				// A backslash escapes the next character and only that character is output. It
				// therefore takes the taint of the character after the backslash, and two template
				// positions are consumed for one output position.
				sbTaintData[sbPos++] = replTaintData[replPos+1];
				replPos += 2;
				break;

			default:
				// A plain character maps one to one from template to output.
				sbTaintData[sbPos++] = replTaintData[replPos++];
				break;
			}
		}
	}

	// ========================================================================
	// Reflective accesses to java.util.regex.Matcher.parentPattern,
	// java.util.regex.Matcher.lastAppendPosition and java.util.regex.Pattern.namedGroups

	private Pattern Matcher_parentPattern(Matcher m) {
		return (Pattern) Matcher_parentPattern.getObject(m);
	}

	private int Matcher_lastAppendPosition(Matcher m) {
		return Matcher_lastAppendPosition.getInt(m);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Integer> Pattern_namedGroups(Pattern p) {
		return (Map<String, Integer>) Pattern_namedGroups.invoke(p);
	}

	/**
	 * The sun.misc encoder and decoder classes are looked up without initializing them. They stay
	 * null on runtimes that lack them, and the hooks that check them then leave the output
	 * untouched.
	 */
	private static final Class<?> BASE64_ENCODER;
	private static final Class<?> BASE64_DECODER;
	static {
		Class<?> aux = null;
		try {
			aux = Class.forName("sun.misc.BASE64Encoder", false, ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException ignored) {}
		BASE64_ENCODER = aux;

		aux = null;
		try {
			aux = Class.forName("sun.misc.BASE64Decoder", false, ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException ignored) {}
		BASE64_DECODER = aux;
	}

	/**
	 * Reflective handles in the TAINTING self-test category. They reach the private Matcher and
	 * Pattern members used to place replacement output and to resolve named groups.
	 */
	private final static FieldAccess Matcher_lastAppendPosition = new FieldAccess(BuiltInSelfTest.TAINTING, "java/util/regex/Matcher.lastAppendPosition");
	private final static FieldAccess Matcher_parentPattern = new FieldAccess(BuiltInSelfTest.TAINTING, "java/util/regex/Matcher.parentPattern");
	private final static MethodAccess Pattern_namedGroups = new MethodAccess(BuiltInSelfTest.TAINTING, "java/util/regex/Pattern.namedGroups()Ljava/util/Map;");
	private final static MethodAccess<?> Matcher_appendReplacementStringBuilder =
		new MethodAccess<Object>(BuiltInSelfTest.TAINTING, "java/util/regex/Matcher.appendReplacement(Ljava/lang/StringBuilder;Ljava/lang/String;)Ljava/util/regex/Matcher;");

	// ========================================================================
	// java.util.regex.Matcher.quoteReplacement

	protected Object quoteReplacementImplAction(String string) {
		// Wraps the quoted string in a ReturnAction so it stands in for the hooked call's result.
		return new ReturnAction(quoteReplacementImpl(string));
	}

	@SuppressWarnings("UnusedDeclaration")
	final String quoteReplacementImpl(String s) {
	    // The first pass counts the output length, one extra slot per backslash or dollar sign.
	    int length = s.length();

	    for (int i = 0; i < s.length(); ++i) {
			final char c = s.charAt(i);
			if (c == '\\' || c == '$') {
		    	++length;
			}
		}

		// With nothing to escape, the input itself is returned, so its taint is kept with no copy.
		if (length == s.length()) {
			return s;
		}

		final char[] buf = new char[length];
		int walker = 0;

		for (int i = 0; i < s.length(); ++i) {
			final char c = s.charAt(i);
			if (c == '\\' || c == '$') {
		    	buf[walker++] = '\\';
			}
			buf[walker++] = c;
		}

		final TaintData[] intaint = taintingService.getTaintData(s);
		// The quoted characters are built before the taint check, so an untainted input still
		// yields a correctly quoted plain string.
		if (!taintDataOps.requiresExpandForMatcherQuoteReplacement(
				intaint,
				length)) {
			return new String(buf);
		}

		final TaintData[] outtaint = new TaintData[length];
		walker = 0;
		// Example: a$b with taints t0,t1,t2 becomes a\$b with taints [t0,t1,t1,t2].
		for (int i = 0; i < s.length(); ++i) {
			final char c = s.charAt(i);
			final TaintData td = intaint[i];
			if (c == '\\' || c == '$') {
				outtaint[walker++] = td;
			}
			outtaint[walker++] = td;
		}
		return taintingService.newTaintedString(buf, outtaint);
	}

	// ------------------------------------------------------------------------
	// java.net.URLEncoder

	@Override
	protected String URLEncoder_encodeImpl(String s, String charsetName, String result) {
		// Input with no taint array, or an empty one, needs no propagation.
		TaintData[] intaint = taintingService.getTaintData(s);
		if (intaint == null || intaint.length == 0) {
			return result;
		}

		// Unchanged by the encoding: keep the original tainted string.
		if (s.equals(result)) {
			return s;
		}

		// The mapping depends on the charset, since one character can encode to several %XX
		// triples. Any failure goes to failIfEnabled, and the untainted result is returned.
		try {
			TaintData[] outtaint =
				URLCoderTainter.propagateTaintingFromPlainToEncode(
					intaint,
					s,
					result,
					charsetName);
			return taintingService.newTaintedString(result, outtaint);
		} catch (Exception e) {
			BuiltInSelfTest.TAINTING.failIfEnabled(e);
		}

		return result;
	}

	// ------------------------------------------------------------------------
	// java.net.URLDecoder

	@Override
	protected String URLDecoder_decodeImpl(String s, String charsetName, String result) {
		// Same shape as the encoder hook, but taint flows from the percent-encoded input back onto
		// the decoded characters.
		TaintData[] intaint = taintingService.getTaintData(s);
		if (intaint == null || intaint.length == 0) {
			return result;
		}

		// Like URLEncoder_encodeImpl, bail if the strings are equal.
		if (s.equals(result)) {
			return s;
		}

		try {
			TaintData[] outtaint =
				URLCoderTainter.propagateTaintingFromEncoded(
					intaint,
					s,
					result,
					charsetName);
			return taintingService.newTaintedString(result, outtaint);
		} catch (Exception e) {
			BuiltInSelfTest.TAINTING.failIfEnabled(e);
		}

		return result;
	}

	// ========================================================================
	// sun.net.www.ParseUtil

	@Override
	protected String ParseUtil_encodePathImpl(String path, boolean flag, String encoded) {
		TaintData[] plainTaint = taintingService.getTaintData(path);
		if (plainTaint == null || plainTaint.length == 0) {
			return encoded;
		}

		// Like URLEncoder_encodeImpl, bail if the strings are equal.
		if (path.equals(encoded)) {
			return path;
		}

		try {
			// The charset is fixed to UTF-8.
			TaintData[] outtaint =
				URLCoderTainter.propagateTaintingFromPlainToEncode(
					plainTaint,
					path,
					encoded,
					"UTF-8");
			return taintingService.newTaintedString(encoded, outtaint);
		} catch (Exception e) {
			BuiltInSelfTest.TAINTING.failIfEnabled(e);
		}

		return encoded;
	}

	// ========================================================================
	// sun.net.www.ParseUtil

	@Override
	protected String ParseUtil_decodeImpl(String path, String decoded) {
		TaintData[] encodedTaintData = taintingService.getTaintData(path);
		if (encodedTaintData == null || encodedTaintData.length == 0) {
			return decoded;
		}

		// Like URLEncoder_encodeImpl, bail if the strings are equal.
		if (path.equals(decoded)) {
			return path;
		}

		try {
			// Hardcode UTF-8; see ParseUtil_encodePathImpl.
			TaintData[] outtaint =
				URLCoderTainter.propagateTaintingFromEncoded(
					encodedTaintData,
					path,
					decoded,
					"UTF-8");
			return taintingService.newTaintedString(decoded, outtaint);
		} catch (Exception e) {
			BuiltInSelfTest.TAINTING.failIfEnabled(e);
		}

		return decoded;
	}

	// ========================================================================
	// org.apache.commons.codec.binary.Base64

	@Override
	protected byte[] ApacheBase64_encodeBase64Impl(byte[] in, byte[] out) {
		// The input taint, possibly null, goes to the shared Base64 helpers, which decide whether
		// the output needs a taint array at all.
		propagateBase64EncodingTaintData(out, taintingService.getTaintData(in));
		return out;
	}

	@Override
	protected byte[] ApacheBase64_decodeBase64Impl(byte[] in, byte[] out) {
		propagateBase64DecodingTaintData(out, taintingService.getTaintData(in));
		return out;
	}

	// ========================================================================
	// java.util.Base64$Encoder

	@Override
	protected byte[] JavaBase64_encodeImpl(byte[] in, byte[] out) {
		propagateBase64EncodingTaintData(out, taintingService.getTaintData(in));
		return out;
	}

	@Override
	protected String JavaBase64_encodeToStringImpl(byte[] in, String out) {
		propagateBase64EncodingTaintData(out, taintingService.getTaintData(in));
		return out;
	}

	// ========================================================================
	// java.util.Base64$Decoder

	@Override
	protected byte[] JavaBase64_decodeImpl(byte[] src, byte[] dst) {
		propagateBase64DecodingTaintData(dst, taintingService.getTaintData(src));
		return dst;
	}

	@Override
	protected byte[] JavaBase64_decodeImpl(String src, byte[] dst) {
		propagateBase64DecodingTaintData(dst, taintingService.getTaintData(src));
		return dst;
	}

	// ========================================================================
	// sun.misc.BASE64Encoder

	@Override
	protected String JavaBASE64Encoder_encodeImpl(Object enc, byte[] in, String out) {
		// Acts only when enc is an instance of the runtime's sun.misc.BASE64Encoder or a subclass
		// of it; otherwise the output is returned untouched.
		if (enc != null && BASE64_ENCODER != null && BASE64_ENCODER.isAssignableFrom(enc.getClass())) {
			propagateBase64EncodingTaintData(out, taintingService.getTaintData(in));
		}
		return out;
	}

	@Override
	protected String JavaBASE64Encoder_encodeBufferImpl(Object enc, byte[] in, String out) {
		if (enc != null && BASE64_ENCODER != null && BASE64_ENCODER.isAssignableFrom(enc.getClass())) {
			propagateBase64EncodingTaintData(out, taintingService.getTaintData(in));
		}
		return out;
	}

	// ========================================================================
	// sun.misc.BASE64Decoder

	@Override
	protected byte[] JavaBASE64Decoder_decodeBufferImpl(Object dec, String in, byte[] out) {
		// Same class check as the encoder hooks, against sun.misc.BASE64Decoder.
		if (dec != null && BASE64_DECODER != null && BASE64_DECODER.isAssignableFrom(dec.getClass())) {
			propagateBase64DecodingTaintData(out, taintingService.getTaintData(in));
		}
		return out;
	}

	// ========================================================================
	// DefaultEncoder.encodeForSQL

	@Override
	protected String DefaultEncoder_encodeForSQLImpl(String input, String result) {
		// Null on either side needs no work. The encoder returning the very same instance means
		// the result already carries the input's taint.
		if (input == null || result == null || input == result) {
			return result;
		}

		final TaintData[] inputTaintData = taintingService.getTaintData(input);
		// fuzzyCopy builds a taint array of the result's length from the input's taint, because
		// escaping can make the result longer than the input.
		if (taintDataOps.requiresFuzzyCopy(inputTaintData, result.length())) {
			result = taintingService.newTaintedString(
				result,
				taintDataOps.fuzzyCopy(inputTaintData, result.length()));
		}
		return result;
	}

	// ========================================================================
	// sun.nio.fs.UnixPath

	@Override
	public void UnixPath_encode(String p, byte[] bytes) {
		// The path string's taint is set on the encoded bytes in place; the byte array itself is
		// not replaced.
		final TaintData[] taintData = taintingService.getTaintData(p);
		if (bytes != null && taintDataOps.requiresFuzzyCopy(taintData, bytes.length))
			taintingService.setTaintData(bytes, taintDataOps.fuzzyCopy(taintData, bytes.length));
	}

	// ========================================================================

	@Override
	public String Util_toString(byte[] ba, String copy) {
		// The reverse direction: byte taint is attached to a new copy of the string, sized by the
		// string's length.
		final TaintData[] taintData = taintingService.getTaintData(ba);
		if (copy != null && taintDataOps.requiresFuzzyCopy(taintData, copy.length()))
			return taintingService.newTaintedString(copy, taintDataOps.fuzzyCopy(taintData, copy.length()));
		else
			return copy;
	}

	// ========================================================================
	// sun.nio.fs.UnixUriUtils

	public void UnixUriUtils_toUri(Object p, URI uri) {
		// The path bytes and the URI's stored string are read from private fields. The URI's
		// string field is then replaced with a tainted copy.
		byte[] pb = SUN_NIO_FS_UNIX_PATH.getObject(p);
		TaintData[] pbtd = taintingService.getTaintData(pb);
		if (null == pbtd) return;
		String us = JAVA_NET_URI_STRING.getObject(uri);
		TaintData[] ustd = URLCoderTainter.propagateTaintFromPathToUri(pb, pbtd, us);
		String taintedUriString = taintingService.newTaintedString(us, ustd);
		JAVA_NET_URI_STRING.setString(uri, taintedUriString);
	}

	public void UnixUriUtils_fromUri(URI uri, Object p) {
		String us = uri.toString();
		if (!us.startsWith("file:///")) return;
		TaintData[] ustd = taintingService.getTaintData(us);
		if (ustd == null) return;
		byte[] pb = SUN_NIO_FS_UNIX_PATH.getObject(p);
		TaintData[] pbtd = URLCoderTainter.propagateTaintFromUriToPath(us, ustd, pb);
		// The taint is set on the UnixPath's own byte array, in place.
		taintingService.setTaintData(pb, pbtd);
	}

	/**
	 * These handles use the NET self-test category, unlike the regex handles, which use TAINTING.
	 */
	private final static FieldAccess<byte[]> SUN_NIO_FS_UNIX_PATH = new FieldAccess<byte[]>(BuiltInSelfTest.NET, "sun/nio/fs/UnixPath.path");
	private final static FieldAccess<String> JAVA_NET_URI_STRING = new FieldAccess<String>(BuiltInSelfTest.NET, "java/net/URI.string");

	// ------------------------------------------------------------------------
	// org.springframework.util.StringUtils

	@Override
	protected String springStringUtils_uriDecode(String s, Object charset, String result) {
		TaintData[] intaint = taintingService.getTaintData(s);
		if (intaint == null || intaint.length == 0) {
			return result;
		}

		// Like URLDecoder_decodeImpl, we bail if the strings are equal.
		if (s.equals(result)) {
			return s;
		}

		// The charset arrives as an Object and is cast to Charset to get the name the URL tainter
		// takes.
		try {
			TaintData[] outtaint =
				URLCoderTainter.propagateTaintingFromEncoded(
					intaint,
					s,
					result,
					((Charset)charset).name());
			return taintingService.newTaintedString(result, outtaint);

		} catch (Exception e) {
			BuiltInSelfTest.TAINTING.failIfEnabled(e);
		}

		return result;
	}

	@Override
	protected String springStringUtils_deleteAny(String inString, String charsToDelete, String result) {
		// The same instance means nothing was deleted, so the input's taint already applies. A
		// null or empty result has nothing to carry taint.
		if (inString == result || result == null || result.length() == 0)
			return result;

		final TaintData[] intaint = taintingService.getTaintData(inString);
		if (intaint == null || intaint.length == 0)
			return result;

		int sbPos = 0;
		final TaintData[] outtaint = new TaintData[result.length()];
		// Kept characters appear in the result in input order, so their taints pack left to right.
		// Deleting - from a-b gives ab with taints [t0,t2].
		for (int i = 0; i < inString.length(); ++i) {
			if (charsToDelete.indexOf(inString.charAt(i)) == -1) {
				outtaint[sbPos++] = intaint[i];
			}
		}

		return taintingService.newTaintedString(result, outtaint);
	}

	@Override
	protected CharSequence springStringUtils_trimAllWhitespace(CharSequence inString, CharSequence result) {
		if (inString == result || result == null || result.length() == 0)
			return result;

		// The CharSequence helper reads taint whatever concrete type inString is.
		final TaintData[] intaint = TaintDataUtils.getCharSequenceTaintData(taintingService, inString);
		if (intaint == null || intaint.length == 0)
			return result;

		int sbPos = 0;
		final TaintData[] outtaint = new TaintData[result.length()];
		for (int i = 0; i < inString.length(); ++i)
			if (!Character.isWhitespace(inString.charAt(i)))
				outtaint[sbPos++] = intaint[i];

		// Strings are immutable, so a tainted copy is returned. StringBuilder and StringBuffer
		// results get taint set in place. Any other CharSequence type is returned without taint.
		Class<?> resultType = result.getClass();
		if (resultType == String.class)
			return taintingService.newTaintedString((String)result, outtaint);
		else if (resultType == StringBuilder.class)
			taintingService.setTaintData((StringBuilder) result, outtaint);
		else if (resultType == StringBuffer.class)
			taintingService.setTaintData((StringBuffer) result, outtaint);
		return result;
	}

	// ========================================================================
	// Base64 taint propagation helpers

	private void propagateBase64EncodingTaintData(byte[] out, TaintData[] intaint) {
		// A null output is skipped. Base64 turns every 3 input bytes into 4 output characters, so
		// the operations decide from the input taint and output length whether, and how, to lay
		// out output taint.
		if (out != null && taintDataOps.requiresCloneForBase64Encoding(intaint, out.length)) {
			taintingService.setTaintData(out, taintDataOps.clonesForBase64Encoding(intaint, out.length));
		}
	}

	/**
	 * Decoding runs the other way, 4 characters to 3 bytes, with the matching check and clone
	 * calls.
	 */
	private void propagateBase64DecodingTaintData(byte[] out, TaintData[] intaint) {
		if (out != null && taintDataOps.requiresCloneForBase64Decoding(intaint, out.length)) {
			taintingService.setTaintData(out, taintDataOps.clonesForBase64Decoding(intaint, out.length));
		}
	}

	/**
	 * String outputs get taint through setTaintDataDeprecated on the same instance, so callers
	 * return the very String they were given.
	 */
	private void propagateBase64EncodingTaintData(String out, TaintData[] intaint) {
		if (out != null && taintDataOps.requiresCloneForBase64Encoding(intaint, out.length())) {
			taintingService.setTaintDataDeprecated(out, taintDataOps.clonesForBase64Encoding(intaint, out.length()));
		}
	}
}
