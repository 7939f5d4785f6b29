/*
 * Static validators for request string values, each labelled with the name of a matching
 * ArmrPatternMatcher entry. Most are fixed constants; doesNotContainChar, oneOf and regex build
 * new predicates from their arguments. Every predicate here rejects null except the one built by
 * oneOf, which accepts it.
 */
package valvirel.core.http.validation.predicate;

import renlera.api.http.matchers.ArmrPatternMatcher;

import java.util.Arrays;
import java.util.regex.Pattern;

import valvirel.core.utils.StringUtils;

public final class Predicates {

	/**
	 * Throwing keeps the class from being instantiated, even through reflection; every member is
	 * static.
	 */
	private Predicates() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Accepts only non-empty strings in which every char passes Character.isLetterOrDigit, so
	 * non-ASCII letters and digits count too; null and "" are rejected.
	 */
	public final static Predicate<String> IS_ALPHANUMERIC = new Predicate<String>(ArmrPatternMatcher.ALPHANUMERIC.getName().toString()) {
		@Override
		public boolean accepts(final String data) {
			if (data == null) {
				return false;
			}
			final int len = data.length();
			if (len == 0) {
				return false;
			}
			for (int i = 0; i < len; i++) {
				if (!Character.isLetterOrDigit(data.charAt(i))) {
					return false;
				}
			}
			return true;
		}
	};

	public final static Predicate<String> IS_INTEGER = new Predicate<String>(ArmrPatternMatcher.INTEGER.getName().toString()) {
		@Override
		public boolean accepts(final String data) {
			return StringUtils.isSignedInteger(data);
		}
	};

	public final static Predicate<String> IS_POSITIVE_INTEGER = new Predicate<String>(ArmrPatternMatcher.INTEGER_POSITIVE.getName().toString()) {
		@Override
		public boolean accepts(final String data) {
			// The && means charAt(0) runs only after StringUtils.isSignedInteger has accepted the
			// value; a leading '-' then rejects it, so "-5" fails.
			return StringUtils.isSignedInteger(data) && data.charAt(0) != '-';
		}
	};

	public final static Predicate<String> IS_UNSIGNED_INTEGER = new Predicate<String>(ArmrPatternMatcher.INTEGER_UNSIGNED.getName().toString()) {
		@Override
		public boolean accepts(final String data) {
			return StringUtils.isUnsignedInteger(data);
		}
	};

	/**
	 * Builds a predicate that rejects null and any string holding the given char anywhere; the
	 * quote, HTML and SQL predicates below are all made this way and differ only in label and
	 * char.
	 */
	private static final Predicate<String> doesNotContainChar(final String name, final char mayBeEvil) {
		return new Predicate<String>(name) {
			@Override
			public boolean accepts(final String data) {
				return data != null && data.indexOf(mayBeEvil) < 0;
			}
		};
	}
	public final static Predicate<String> ANY_HTML_BUT_DOUBLE_QUOTES = doesNotContainChar(ArmrPatternMatcher.HTML_NO_DOUBLE_QUOTES.getName().toString(), '\"');

	public final static Predicate<String> ANY_HTML_BUT_SINGLE_QUOTES = doesNotContainChar(ArmrPatternMatcher.HTML_NO_SINGLE_QUOTES.getName().toString(), '\'');

	public final static Predicate<String> IS_NOT_HTML = doesNotContainChar(ArmrPatternMatcher.HTML_TEXT.getName().toString(), '<');

	/*
	 * Accepts non-empty values without whitespace, quotes, backticks or any
	 * of the characters < = >
	 */
	public final static Predicate<String> IS_UNQUOTED_HTML_ATTRIBUTE = new Predicate<String>(ArmrPatternMatcher.HTML_ATTRIBUTE_UNQUOTED.getName().toString()) {
		@Override
		public boolean accepts(final String data) {
			if (StringUtils.isNullOrEmpty(data)) {
				return false;
			}

			for (int i = 0; i < data.length(); i++) {
				switch (data.charAt(i)) {
				case '\t':
				case '\n':
				case '\f':
				case '\r':
				case ' ':
				case '"':
				case '\'':
				case '<':
				case '=':
				case '>':
				case '`':
					return false;
				}
			}

			return true;
		}
	};

	public final static Predicate<String> SQL_NO_DOUBLE_QUOTES = doesNotContainChar(ArmrPatternMatcher.SQL_NO_DOUBLE_QUOTES.getName().toString(), '\"');

	public final static Predicate<String> SQL_NO_SINGLE_QUOTES = doesNotContainChar(ArmrPatternMatcher.SQL_NO_SINGLE_QUOTES.getName().toString(), '\'');

	/**
	 * Accepts a value only if it exactly equals (case-sensitive) one of validValues, checked in
	 * array order; the label embeds Arrays.toString of the array.
	 */
	public final static Predicate<String> oneOf(final String[] validValues) {
		return new Predicate<String>("OneOf:" + Arrays.toString(validValues)) {
			@Override
			public boolean accepts(final String data) {
				if (data == null) {
					// null value will not be found, but it is ok
					return true;
				}
				for (String m : validValues) {
					if (m.equals(data)) {
						return true;
					}
				}

				return false;
			}
		};
	}

	public final static Predicate<String> regex(final String re) {

		// The pattern is compiled once per factory call, so a bad expression throws
		// PatternSyntaxException when the predicate is built rather than when it runs.
		final Pattern p = Pattern.compile(re);

		return new Predicate<String>("Regex:" + p.pattern()) {
			@Override
			public boolean accepts(final String data) {
				// matches() needs the whole value to fit the pattern, so regex("[a-z]+") rejects
				// "ab1" even though "ab" matches.
				return data != null && p.matcher(data).matches();
			}
		};
	}
}
