/*
 * Wraps String operations so that each result gets taint data derived from its inputs. Most
 * methods run the real String operation first, read the source's TaintData array from the
 * TaintingService, ask TaintDataOperations whether the result needs taint, and only then build and
 * store it. repeat, join, translateEscapes, lines, indent and stripIndent call the JDK method
 * through MethodAccess handles named by their descriptors. For lines, indent and stripIndent,
 * taint is first copied onto the string's internal value array and the JDK method is then called.
 * split repeats the String.split single-character fast path and builds its pieces with substring.
 */
package valvirel.core.tainting;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.trampolines.StringTrampoline;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.StringInternals;

public class StringTrampolineImpl extends StringTrampoline {

	private final TaintingService taintingService;
	private final TaintDataOperations taintDataOps;

	/**
	 * Cached at construction; the array conversions and propagateTaintDataToStringValue do nothing
	 * to arrays when it is false.
	 */
	private final boolean canTaintPrimitiveArrays;

	public StringTrampolineImpl(TaintingService taintingService, TaintDataOperations taintDataOps) {
		this.taintingService = taintingService;
		this.taintDataOps = taintDataOps;
		this.canTaintPrimitiveArrays = taintingService.getTaintCapabilities().canTaintPrimitiveArrays();
		// When the inherited impl is a TestStringTrampolineImpl, it is handed this instance.
		if (impl instanceof TestStringTrampolineImpl) {
			((TestStringTrampolineImpl) impl).setImpl(this);
		}
	}

	@Override
	protected final String toLowerCaseImpl(String str) {
		String result = str.toLowerCase();
		propagateTaintForCaseChange(str, result);
		return result;
	}

	@Override
	protected final String toUpperCaseImpl(String str) {
		String result = str.toUpperCase();
		propagateTaintForCaseChange(str, result);
		return result;
	}

	@Override
	protected final String toLowerCaseImpl(String str, Locale locale) {
		String result = str.toLowerCase(locale);
		propagateTaintForCaseChange(str, result);
		return result;
	}

	@Override
	protected final String toUpperCaseImpl(String str, Locale locale) {
		String result = str.toUpperCase(locale);
		propagateTaintForCaseChange(str, result);
		return result;
	}

	/**
	 * E.g. "ABC" to "abc" keeps three characters, so taint is copied position for position;
	 * "ß".toUpperCase() gives "SS", the lengths differ and no taint is set.
	 */
	private void propagateTaintForCaseChange(String str, String result) {
		// Only propagate when the case change keeps the length unchanged
		if (result.length() != str.length()) return;

		// Because the lengths match, index i of the result comes from index i of str.
		TaintData[] taintData = taintingService.getTaintData(str);
		if (taintDataOps.requiresCopy(taintData)) {
			taintingService.setTaintDataDeprecated(result, taintDataOps.copy(taintData));
		}
	}

	// -------- substring

	@Override
	protected final String substringImpl(String str, int beginIndex) {
		String result = str.substring(beginIndex);
		TaintData[] taintData = taintingService.getTaintData(str);
		// The slice runs to the end of str; e.g. "hello".substring(2) takes entries 2, 3 and 4.
		if (taintDataOps.requiresSlice(taintData, beginIndex, str.length())) {
			taintingService.setTaintDataDeprecated(result, taintDataOps.slice(taintData, beginIndex, str.length()));
		}
		return result;
	}

	@Override
	protected final String substringImpl(String str, int beginIndex, int endIndex) {
		String result = str.substring(beginIndex, endIndex);
		TaintData[] taintData = taintingService.getTaintData(str);
		if (taintDataOps.requiresSlice(taintData, beginIndex, endIndex)) {
			taintingService.setTaintDataDeprecated(result, taintDataOps.slice(taintData, beginIndex, endIndex));
		}
		return result;
	}

	@Override
	protected final CharSequence subSequenceImpl(String str, int beginIndex, int endIndex) {
		// subSequence is served by substring, so the same slice rule applies.
		String result = str.substring(beginIndex, endIndex);
		TaintData[] taintData = taintingService.getTaintData(str);
		if (taintDataOps.requiresSlice(taintData, beginIndex, endIndex)) {
			taintingService.setTaintDataDeprecated(result, taintDataOps.slice(taintData, beginIndex, endIndex));
		}
		return result;
	}

	// ---------- concat

	@Override
	protected final String concatImpl(String str, String other) {
		String result = str.concat(other);
		// An empty result means both inputs were empty, so the lookups are skipped.
		if (result.length() > 0) {
			TaintData[] taintData = taintingService.getTaintData(str);
			TaintData[] otherTaintData = taintingService.getTaintData(other);
			if (taintDataOps.requiresConcat(taintData, otherTaintData, result.length())) {
				// The other string's entries start after str.length(); e.g. "ab".concat("cde")
				// puts other's entry 0 at index 2.
				taintingService.setTaintDataDeprecated(result, taintDataOps.concat(taintData, str.length(), otherTaintData, other.length()));
			}
		}
		return result;
	}

	// ---------- replace

	@Override
	protected final String replaceImpl(String str, char oldChar, char newChar) {
		String result = str.replace(oldChar, newChar);

		TaintData[] taintData = taintingService.getTaintData(str);
		if (taintDataOps.requiresCopy(taintData)) {
			TaintData[] copyTaintData = taintDataOps.copy(taintData);
			// A char replace keeps the length, so positions line up and only replaced positions
			// lose taint; e.g. "a-b" with '-' replaced clears entry 1.
			for (int i = 0; i < str.length(); i++) {
				if (str.charAt(i) == oldChar) {
					copyTaintData[i] = null;
				}
			}
			taintingService.setTaintDataDeprecated(result, copyTaintData);
		}

		return result;
	}

	@Override
	protected String replaceImpl(String str, CharSequence target, CharSequence replacement) {
		String targetString = target == null ? null : target.toString();
		// Based on what replacement is, we need to get the matching taintData and a corresponding string
		Class<?> replacementClass = (replacement == null ? null : replacement.getClass());
		String replacementString;
		TaintData[] replacementTaintData;
		// Only these three classes have their taint read, compared by exact class; any other
		// CharSequence counts as untainted replacement text.
		if (replacementClass == String.class) {
			replacementString = (String) replacement;
			replacementTaintData = taintingService.getTaintData(replacementString);
		} else if (replacementClass == StringBuilder.class) {
			replacementString = replacement.toString();
			replacementTaintData = taintingService.getTaintData((StringBuilder) replacement);
		} else if (replacementClass == StringBuffer.class) {
			// StringBuffer methods lock on the buffer, so holding the same lock reads text and
			// taint from one state while another thread may be appending.
			synchronized (replacement) {
				replacementString = replacement.toString();
				replacementTaintData = taintingService.getTaintData((StringBuffer) replacement);
			}
		} else {
			// A null target or replacement reaches str.replace, which throws NullPointerException
			// as the plain method would.
			replacementString = (replacement == null ? null : replacement.toString());
			replacementTaintData = null; // i.e. untainted
		}
		String result = str.replace(targetString, replacementString);

		// Is there a replacement?
		int resultLength = result.length();
		// The taint is rebuilt only when replace returned a different object and the result is
		// non-empty.
		if (result != str && resultLength != 0) {
			TaintData[] strTaintData = taintingService.getTaintData(str);
			if (taintDataOps.requiresReplaceCharSequence(strTaintData, replacementTaintData, resultLength)) {
				taintingService.setTaintDataDeprecated(result, taintDataOps.replaceCharSequence(
						str, strTaintData,
						targetString, replacement.length(),
						replacementTaintData, resultLength));
			}
		}
		return result;
	}

	static final MethodAccess<String> stringRepeat = new MethodAccess<>("java/lang/String.repeat(I)Ljava/lang/String;");

	@Override
	protected final String repeatImpl(String str, int count) {
		// E.g. "ab" with count 3 passes lengths 2, 3 and 6 together with the source taint.
		String result = stringRepeat.invoke(str, count);
		TaintData[] taintData = taintingService.getTaintData(str);
		if (taintDataOps.requiresRepeat(str.length(), count, result.length(), taintData)) {
			taintingService.setTaintDataDeprecated(result, taintDataOps.repeat(str.length(), count, result.length(), taintData));
		}
		return result;
	}

	static final MethodAccess<String> stringJoinArrayCharSequence = new MethodAccess<>("java/lang/String.join(Ljava/lang/CharSequence;[Ljava/lang/CharSequence;)Ljava/lang/String;");

	@Override
	protected final String joinImpl(CharSequence delimiter, CharSequence... elements) {
		String joined = stringJoinArrayCharSequence.invokeStatic(delimiter, (Object) elements);
		// A null or empty join has nothing to taint.
		if (joined == null || joined.length() == 0) return joined;

		TaintData[] delimiterTaintData = taintingService.getTaintData(delimiter.toString());
		// A null element appears as "null" in the joined text, so it takes 4 untainted characters.
		TaintData[][] arraysTaintData = new TaintData[elements.length][];
		int[] arraysLength = new int[elements.length];
		for (int i = 0; i < elements.length; i++) {
			CharSequence element = elements[i];
			if (element != null) {
				// A String element returns itself from toString, so its own taint is looked up.
				arraysTaintData[i] = taintingService.getTaintData(element.toString());
				arraysLength[i] = element.length();
			} else {
				arraysTaintData[i] = null;
				arraysLength[i] = 4; // "null".length()
			}
		}
		int finalLength = joined.length();
		int delimiterLength = delimiter.length();
		// E.g. delimiter "," with "a" and "bc" gives finalLength 4, which is 1 + 1 + 2.
		if (taintDataOps.requiresJoin(delimiterTaintData, delimiterLength, arraysTaintData, arraysLength, finalLength)) {
			taintingService.setTaintDataDeprecated(joined, taintDataOps.join(delimiterTaintData, delimiterLength, arraysTaintData, arraysLength, finalLength));
		}
		return joined;
	}

	@Override
	protected final String joinImpl(CharSequence delimiter, Iterable<? extends CharSequence> elements) {
		// The Iterable is copied into an array so the varargs overload does all taint work; 8 is
		// only the starting capacity.
		ArrayList<CharSequence> list = new ArrayList<>(8);
		for (CharSequence e : elements) {
			list.add(e);
		}
		return joinImpl(delimiter, list.toArray(new CharSequence[0]));
	}

	@Override
	protected final String[] splitImpl(String str, String regex, int limit) {
		// A null regex or an untainted source goes to the plain JDK split, which throws
		// NullPointerException on a null regex.
		if (regex == null || taintingService.getTaintData(str) == null)
			return str.split(regex, limit);

		/* fastpath if the regex is a
			 (1)one-char String and this character is not one of the
				RegEx's meta characters ".$|()[{^?*+\\", or
			 (2)two-char String and the first char is the backslash and
				the second is not the ascii digit or ascii letter.
		 */
		char ch = 0;
		//noinspection ConstantConditions
		if (((regex.length() == 1 &&
				".$|()[{^?*+\\".indexOf(ch = regex.charAt(0)) == -1) ||
				(regex.length() == 2 &&
						regex.charAt(0) == '\\' &&
						(((ch = regex.charAt(1))-'0')|('9'-ch)) < 0 &&
						((ch-'a')|('z'-ch)) < 0 &&
						((ch-'A')|('Z'-ch)) < 0)) &&
				(ch < Character.MIN_HIGH_SURROGATE ||
						ch > Character.MAX_LOW_SURROGATE))
		{
			// off marks the start of the next piece and next the position of the next separator.
			int off = 0;
			int next = 0;
			//noinspection ConstantConditions
			boolean limited = limit > 0;
			ArrayList<String> list = new ArrayList<>();
			while ((next = str.indexOf(ch, off)) != -1) {
				// A positive limit stops after limit - 1 pieces and keeps the rest as the last
				// one; e.g. "a,b,c" with limit 2 gives "a" and "b,c".
				if (!limited || list.size() < limit - 1) {
					list.add(substring(str, off, next));
					off = next + 1;
				} else {    // last one
					list.add(substring(str, off, str.length()));
					off = str.length();
					break;
				}
			}
			// If no match was found, return this
			if (off == 0)
				return new String[]{str};

			// Add remaining segment
			if (!limited || list.size() < limit)
				list.add(substring(str, off, str.length()));

			// Construct result
			int resultSize = list.size();
			// Limit 0 drops trailing empty pieces, as String.split does; e.g. "a,b,," gives "a"
			// and "b".
			if (limit == 0) {
				while (resultSize > 0 && list.get(resultSize - 1).length() == 0) {
					resultSize--;
				}
			}
			String[] result = new String[resultSize];
			//noinspection SuspiciousToArrayCall
			return list.subList(0, resultSize).toArray(result);
		}
		// Any other regex goes through Pattern.split, as String.split does.
		return Pattern.compile(regex).split(str, limit);
	}

	@Override
	protected final String[] splitImpl(String str, String regex) {
		if (regex == null || taintingService.getTaintData(str) == null)
			return str.split(regex);

		// Limit 0 matches the semantics of String.split(regex).
		return split(str, regex, 0);
	}

	// ---------------- Misc

	static final MethodAccess<String> translateEscapes = new MethodAccess<>("java/lang/String.translateEscapes()Ljava/lang/String;");

	@Override
	protected final String translateEscapesImpl(String str) {
		String result = translateEscapes.invoke(str);
		TaintData[] taintData = taintingService.getTaintData(str);
		// Escapes shrink the text, so the result length is passed; e.g. the 4 chars a, backslash,
		// n, b become 3.
		if (taintDataOps.requiresTranslateEscapes(str, taintData, result.length())) {
			taintingService.setTaintDataDeprecated(result, taintDataOps.translateEscapes(str, taintData, result.length()));
		}
		return result;
	}

	@Override
	protected final String trimImpl(String str) {
		String result = str.trim();

		TaintData[] taintData = taintingService.getTaintData(str);
		// Returns early when trim removed nothing, the source is untainted, or the string was all
		// whitespace.
		if (result == str || taintData == null || result.length() <= 0) {
			return result;
		}

		// E.g. "  ab " gives firstKeptIndex 2 and result length 2, so the slice is [2, 4).
		int firstKeptIndex = findFirstKeptCharacterInTrim(str);
		int lastKeptIndex = firstKeptIndex + result.length();
		if (taintDataOps.requiresSlice(taintData, firstKeptIndex, lastKeptIndex)) {
			taintingService.setTaintDataDeprecated(result, taintDataOps.slice(taintData, firstKeptIndex, lastKeptIndex));
		}
		return result;
	}

	@Override
	protected String internImpl(String result) {
		// Interned strings carry no taint
		taintingService.clearTaintData(result);
		return result.intern();
	}

	private int findFirstKeptCharacterInTrim(String str) {
		int startIndex;
		for (startIndex = 0; startIndex < str.length(); startIndex++) {
			char c = str.charAt(startIndex);
			// Same rule as String.trim: characters at or below ' ' are cut from the start.
			if (c > ' ') { break; }
		}
		return startIndex;
	}

	@Override
	protected char[] toCharArrayImpl(String str) {
		char[] chars = str.toCharArray();
		if (this.canTaintPrimitiveArrays) {
			TaintData[] taintData = taintingService.getTaintData(str);
			if (taintData != null) {
				// Char array index i holds string char i, so the string's taint applies as is; a
				// clone gives the array a separate taint array.
				taintingService.setTaintData(chars, taintData.clone());
			}
		}
		return chars;
	}

	@Override
	protected void propagateTaintToBytes(String source, byte[] destination, Charset charset) {
		if (!canTaintPrimitiveArrays) return;
		TaintData[] sourceTaintData = taintingService.getTaintData(source);
		// The charset is passed because the byte layout of each character depends on the encoding.
		if (taintDataOps.requiresToBytes(sourceTaintData, destination)) {
			taintingService.setTaintData(destination, taintDataOps.toBytes(source, sourceTaintData, destination, charset));
		}
	}

	@Override
	protected void getBytesImpl(String str, int beginIndex, int endIndex, byte destination[], int dstBegin) {
		if (canTaintPrimitiveArrays) {
			final TaintData[] stringTaint = taintingService.getTaintData(str);
			// Only the destination range starting at dstBegin for endIndex - beginIndex entries is
			// updated; this getBytes copies one byte per char, so positions line up.
			taintingService.updateTaintData(destination, dstBegin, stringTaint, beginIndex, endIndex - beginIndex);
		}
	}

	@Override
	protected void getCharsImpl(String str, int srcBegin, int srcEnd, char destination[], int dstBegin) {
		if (canTaintPrimitiveArrays) {
			final TaintData[] stringTaint = taintingService.getTaintData(str);
			// The char range maps one to one onto destination positions starting at dstBegin.
			taintingService.updateTaintData(destination, dstBegin, stringTaint, srcBegin, srcEnd - srcBegin);
		}
	}

	@Override
	protected String valueOfImpl(char data[], int offset, int count) {
		if (!canTaintPrimitiveArrays) {
			return new String(data, offset, count);
		}

		TaintData[] taintData = taintingService.getTaintData(data);
		if (taintData == null) {
			return new String(data, offset, count);
		}
		// The whole array's taint goes in with offset and count, and the service builds the string
		// from that range.
		return taintingService.newTaintedString(data, offset, count, taintData);
	}

	static final MethodAccess<Object> stringLines = new MethodAccess<>("java/lang/String.lines()Ljava/util/stream/Stream;");

	@Override
	protected Object linesImpl(String str) {
		// Taint is set on the internal value before the call, so the JDK's work on that array sees
		// it.
		propagateTaintDataToStringValue(str);
		return stringLines.invoke(str);
	}

	// Copies the string's taint onto its internal value array
	private void propagateTaintDataToStringValue(String str) {
		if (!canTaintPrimitiveArrays) return;

		TaintData[] taintData = taintingService.getTaintData(str);
		if (taintData == null) return;
		// With char-coded strings the value array has one entry per character, so the taint fits
		// it directly.
		if (StringInternals.CHAR_CODED_STRING) {
			taintingService.setTaintData(StringInternals.getCharValue(str), taintData);
			return;
		}

		// Latin-1 strings use one byte per character, so the same taint array fits the byte value.
		if (StringInternals.isLatin1Coded(str)) {
			taintingService.setTaintData(StringInternals.getByteValue(str), taintData);
		} else {
			byte[] byteValue = StringInternals.getByteValue(str);
			// A byte value that is already tainted is left as it is.
			if (taintingService.isTainted(byteValue)) return;

			// UTF-16 uses two bytes per character; e.g. a 3-char string has a 6-byte value, so
			// each entry must cover two bytes.
			if (taintDataOps.requiresTwoBytesPerCharacter(taintData, byteValue.length)) {
				taintingService.setTaintData(byteValue, taintDataOps.twoBytesPerCharacter(taintData, byteValue.length));
			}
		}
	}

	static final MethodAccess<String> stringIndent = new MethodAccess<>("java/lang/String.indent(I)Ljava/lang/String;");
	@Override
	protected String indentImpl(String str, int n) {
		propagateTaintDataToStringValue(str);
		return stringIndent.invoke(str, n);
	}

	static final MethodAccess<String> stringStripIndent = new MethodAccess<>("java/lang/String.stripIndent()Ljava/lang/String;");

	@Override
	protected String stripIndentImpl(String str) {
		propagateTaintDataToStringValue(str);
		return stringStripIndent.invoke(str);
	}
}
