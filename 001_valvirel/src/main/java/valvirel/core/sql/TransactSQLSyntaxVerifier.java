/*
 * Tokenizes Transact-SQL text for the shared SQL syntax verifier. identifyNextToken looks at the
 * character at an offset and picks a token kind. verifyNextToken then scans that token and returns
 * the offset just past it, or a negated offset when the token is malformed. The
 * quotedIdentifierMode flag, fixed at construction, decides whether a double quote opens a string
 * literal or a delimited identifier. Identifiers may continue through dots into further parts,
 * including bracketed or quoted parts and a trailing '*'.
 */
package valvirel.core.sql;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.tainting.TaintInformationService;

final class TransactSQLSyntaxVerifier extends SQLSyntaxVerifier<MSSQLToken> {

	/**
	 * When true, '"' opens a delimited identifier as '[' does; when false, it opens a string
	 * literal as '\'' does.
	 */
	private final boolean quotedIdentifierMode;

	/**
	 * Holds operators and punctuation; getDelimiterLength returns the longest one matching at an
	 * offset, so ">=" counts as two characters rather than '>' then '='.
	 */
	private static final PrefixTree PREFIX_TREE = new PrefixTree();

	static {
		PREFIX_TREE.addAll(Arrays.asList("+", "-", "*", "/", "%", "&", "|", "^", "~", "=", ">", "<", ">=", "<=", "<>", "!<", "!=", "!>", "(", ")", ";", ",", ":"));
	}

	/**
	 * Numbers here take no type suffix: isSuffix never matches, and reaching the suffix state
	 * throws.
	 */
	private final NumericStateVerifier numericStateVerifier = new NumericStateVerifier() {
		@Override
		protected NumericState nextStateForSuffix() {
			throw new IllegalStateException("SUFFIX is not a valid state for TransactSQLCodec");
		}

		@Override
		protected boolean isDigit(char ch) {
			return DIGIT_CHECKER.matches(ch);
		}

		@Override
		protected boolean isSuffix(char ch) {
			return false;
		}
	};

	private static final CharChecker REGULAR_IDENTIFIER_CHECKER = new CharChecker() {
		@Override
		public boolean matches(final char ch) {
			return ch == '@' || ch == '$' || ch == '_' || ch == '#' || LETTER_OR_DIGIT_CHECKER.matches(ch);
		}
	};

	/**
	 * Accepts '.' so that the second dot in a name like "db..t" still starts an identifier part.
	 * '$' is excluded here, which leaves a leading '$' to isMoneyLiteral.
	 */
	private static final CharChecker REGULAR_IDENTIFIER_LEADING_CHARACTER_CHECKER = new CharChecker() {
		@Override
		public boolean matches(final char ch) {
			return ch == '.' || ch == '@' || ch == '_' || ch == '#' || LETTER_CHECKER.matches(ch);
		}
	};

	private static final CharChecker CURRENCY_SYMBOL_CHECKER = new CharChecker() {
		private Set<Character> ALLOWED_CHARS = new HashSet<Character>() {{
			addAll(Arrays.asList('$', '\u00A2', '\u00A3', '\u00A4', '\u00A5', '\u09F2', '\u09F3', '\u0E3F', '\u17DB', '\u20A0', '\u20A1', '\u20A2',
					'\u20A3', '\u20A4', '\u20A5', '\u20A6', '\u20A7', '\u20A8', '\u20A9', '\u20AA', '\u20AB', '\u20AC', '\u20AD', '\u20AE', '\u20AF',
					'\u20B0', '\u20B1', '\uFDFC', '\uFE69', '\uFF04', '\uFFE0', '\uFFE1', '\uFFE5', '\uFFE6'));
		}};

		@Override
		public boolean matches(final char ch) {
			return ALLOWED_CHARS.contains(ch);
		}
	};

	/**
	 * Lists the characters allowed between the delimiters of a quoted or bracketed identifier; any
	 * other character makes verifyDelimitedIdentifier fail.
	 */
	private static final CharChecker DELIMITED_IDENTIFIER_CHECKER = new CharChecker() {
		private Set<Character> ALLOWED_CHARS = new HashSet<Character>() {{
			addAll(Arrays.asList('~', '-', '!', '{', '%', '}', '^', '\'', '&', '.', '(', '\\', ')', '`'));
		}};

		@Override
		public boolean matches(final char ch) {
			return Character.isWhitespace(ch) || REGULAR_IDENTIFIER_CHECKER.matches(ch) || ALLOWED_CHARS.contains(ch);
		}

	};

	TransactSQLSyntaxVerifier(final boolean quotedIdentifierMode, final TaintInformationService taintInformationService) {
		super(taintInformationService);
		this.quotedIdentifierMode = quotedIdentifierMode;
	}

	@Override
	protected MSSQLToken identifyNextToken(final String data, final int offset) {
		if (isSingleLineComment(data, offset)) {
			return MSSQLToken.SINGLE_LINE_COMMENT;
		} else if (isMultiLineComment(data, offset)) {
			return MSSQLToken.MULTI_LINE_COMMENT;
		} else if (isNumericLiteral(data, offset)) {
			return MSSQLToken.NUMERIC_LITERAL;
		} else if (isHexadecimalLiteral(data, offset)) {
			return MSSQLToken.HEX_LITERAL;
		} else if (isStringLiteral(data, offset)) {
			return MSSQLToken.STRING_LITERAL;
		} else if (isDelimitedIdentifier(data, offset)) {
			return MSSQLToken.SPECIAL_IDENTIFIER;
		} else if (isIdentifier(data, offset)) {
			return MSSQLToken.IDENTIFIER;
		} else if (isMoneyLiteral(data, offset)) {
			return MSSQLToken.MONEY;
		}

		switch (getDelimiterLength(data, offset)) {
			case 1:
				return MSSQLToken.LENGTH_ONE_DELIMITER;
			case 2:
				return MSSQLToken.LENGTH_TWO_DELIMITER;
			default:
				return MSSQLToken.UNKNOWN_TOKEN;
		}
	}

	@Override
	protected int verifyNextToken(final MSSQLToken token, final String data, final int offset) {
		switch (token) {
			case LENGTH_ONE_DELIMITER:
				return offset + 1;
			case LENGTH_TWO_DELIMITER:
				return offset + 2;
			case SINGLE_LINE_COMMENT:
				return verifySingleLineComment(data, offset);
			case MULTI_LINE_COMMENT:
				return verifyMultiLineComment(data, offset);
			case STRING_LITERAL:
				return verifyStringLiteral(data, offset);
			case NUMERIC_LITERAL:
				return verifyNumericLiteral(data, offset);
			case IDENTIFIER:
				return verifyIdentifier(data, offset);
			case SPECIAL_IDENTIFIER:
				return verifyDelimitedIdentifier(data, offset);
			case HEX_LITERAL:
				return verifyHexadecimalLiteral(data, offset);
			case MONEY:
				return verifyMoneyLiteral(data, offset);
			default:
				return offset * -1;
		}
	}

	static int getDelimiterLength(final String data, final int offset) {
		return PREFIX_TREE.getLongestPrefixLength(data, offset);
	}

	boolean isStringLiteral(final String data, final int offset) {
		int index = offset;
		char ch = data.charAt(index);
		// A leading 'N' marks a Unicode literal such as N'abc'; an 'N' at the very end of data is
		// not a string.
		if (ch == 'N') {
			if (++index >= data.length()) {
				return false;
			}
			ch = data.charAt(index);
		}

		return ch == '\'' || (ch == '"' && !quotedIdentifierMode);
	}

	boolean isDelimitedIdentifier(final String data, final int offset) {
		char ch = data.charAt(offset);
		// A dot may precede the opening delimiter, as in the ".[col]" part of a qualified name.
		if (ch == '.') {
			if (offset + 1 >= data.length()) {
				return false;
			}
			ch = data.charAt(offset + 1);
		}
		return (ch == '"' && quotedIdentifierMode) || ch == '[';
	}

	static boolean isIdentifier(final String data, final int offset) {
		return REGULAR_IDENTIFIER_LEADING_CHARACTER_CHECKER.matches(data.charAt(offset));
	}

	static boolean isNumericLiteral(final String data, final int offset) {
		int index = offset;
		char ch = data.charAt(index);
		// A sign or a leading dot counts only if a digit follows, so a lone "-" falls through to
		// the delimiter check.
		if (ch == '-' || ch == '+' || ch == '.') {
			if (index + 1 >= data.length()) {
				return false;
			}
			ch = data.charAt(++index);
		}
		return DIGIT_CHECKER.matches(ch);
	}

	@Override
	protected boolean isComment(final MSSQLToken token, final String data, final int offset) {
		if (token == MSSQLToken.SINGLE_LINE_COMMENT) {
			return isSingleLineComment(data, offset);
		} else if (token == MSSQLToken.MULTI_LINE_COMMENT) {
			return isMultiLineComment(data, offset);
		}
		return false;
	}

	static boolean isSingleLineComment(final String data, final int offset) {
		return data.startsWith("--", offset);
	}

	static boolean isMultiLineComment(final String data, final int offset) {
		return data.startsWith("/*", offset);
	}

	static int verifySingleLineComment(final String data, final int offset) {
		final int n = data.length();
		// Scanning starts at the second '-'. The comment ends after "\n", "\r" or "\r\n": for
		// example, "--a\r\nX" from 0 returns 5, the index of X. With no line break it runs to the
		// end of data.
		for (int index = offset + 1; index < n; ++index) {
			final char ch = data.charAt(index);
			if (ch == '\n') {
				return index + 1;
			} else if (ch == '\r') {
				if (++index < n && data.charAt(index) == '\n') {
					++index;
				}
				return index;
			}
		}
		return n;
	}

	static int verifyMultiLineComment(final String data, final int offset) {
		final int n = data.indexOf("*/", offset + 2);
		return n >= 0 ? n + 2 : n;
	}



	static int verifyStringLiteral(final String data, final int start) {
		int offset = start;
		if (data.charAt(offset) == 'N') {
			++offset;
		}

		final int n = data.length();
		// The opening quote, '\'' or '"', is also the closing one.
		final char ch = data.charAt(offset++);

		while (offset < n) {
			// For example, "'it''s'" from 0 sees the doubled quote at 3 and 4, skips both, and
			// returns 7 after the final quote.
			if (data.charAt(offset) == ch) {
				if (++offset >= n) {
					return offset;
				} else if (data.charAt(offset) != ch) {
					return offset;
				} else {
					// doubled quote is an escaped quote, skip it
					++offset;
				}
			} else {
				++offset;
			}
		}

		// For an unterminated literal, the negated data length marks failure.
		return n * -1;
	}

	int verifyDelimitedIdentifier(final String data, final int start) {
		int offset = start;
		if (data.charAt(offset) == '.') {
			++offset;
		}

		// A bracket closes with ']'; a double quote closes with itself.
		char end = data.charAt(offset);
		if (end == '[') {
			end = ']';
		}

		final int n = data.length();
		for (int index = offset + 1; index < n; ++index) {
			final char ch = data.charAt(index);
			if (ch == end) {
				if (++index >= n) {
					return index;
				}
				// A dot right after the closing delimiter continues a qualified name. For example,
				// "[dbo].[t]" closes at 4, sees '.' at 5, and returns 9 from the second part.
				if (isMultiPartIdentifier(data, index)) {
					return verifyMultiPartIdentifier(data, index + 1);
				}
				return index;
			} else if (!DELIMITED_IDENTIFIER_CHECKER.matches(ch)) {
				break;
			}
		}

		return n * -1;
	}

	private static boolean isMultiPartIdentifier(final String data, final int offset) {
		if (offset < data.length()) {
			return data.charAt(offset) == '.';
		}
		return false;
	}

	/**
	 * Checks the part after a dot, which may be a delimited identifier, a plain identifier, or a
	 * '*' as in "t.*". A dot at the end of data, or any other character, fails with the negated
	 * offset.
	 */
	private int verifyMultiPartIdentifier(final String data, final int offset) {
		if (offset >= data.length()) {
			return offset * -1;
		}
		if (isDelimitedIdentifier(data, offset)) {
			return verifyDelimitedIdentifier(data, offset);
		} else if (isIdentifier(data, offset)) {
			return verifyIdentifier(data, offset);
		} else if (data.charAt(offset) == '*') {
			return offset + 1;
		}
		return offset * -1;
	}

	int verifyIdentifier(final String data, final int start) {
		// The first character was already accepted by isIdentifier, so scanning starts one past
		// it. For example, "t.col " returns 5, the space after col.
		int offset = start + 1;
		final int end = data.length();

		while (offset < data.length()) {
			final char ch = data.charAt(offset);
			if (REGULAR_IDENTIFIER_CHECKER.matches(ch)) {
				++offset;
			} else if (isMultiPartIdentifier(data, offset)) {
				return verifyMultiPartIdentifier(data, offset + 1);
			} else {
				return offset; // data.charAt(offset) is not matching the above criteria, hence we are just gonna return this
			}
		}

		// if none of the above case is matched then 'end' is the answer
		return end;
	}

	int verifyNumericLiteral(final String data, final int start) {
		int offset = start;
		char ch = data.charAt(offset);
		if (ch == '+' || ch == '-') {
			++offset;
			ch = data.charAt(offset);
		}

		// A leading dot starts in the DECIMAL state. A digit must follow the sign and dot,
		// otherwise the negated offset is returned.
		NumericStateVerifier.NumericState state = NumericStateVerifier.NumericState.FIRST_DIGIT;
		if (ch == '.') {
			state = NumericStateVerifier.NumericState.DECIMAL;
			++offset;
			ch = data.charAt(offset);
		}

		if (!numericStateVerifier.isDigit(ch)) {
			return offset * -1;
		}

		final int endOfMatchingSequence = offset;
		final int end = data.length();
		int position;
		// Each pass skips a run of digits and feeds the first non-digit to the state machine. In
		// the EXPONENT state the next character is fed at once, and if that yields EXPONENT_SIGN,
		// one more is fed. The loop stops at the end of data or when the state reports an end.
		for (; (position = skipDigits(data, offset, end)) < end; offset = position + 1) {
			state = numericStateVerifier.verify(state, data.charAt(position));
			if (state == NumericStateVerifier.NumericState.EXPONENT) {
				if (position + 1 < end) {
					state = numericStateVerifier.verify(state, data.charAt(++position));
				}
			}
			if (state == NumericStateVerifier.NumericState.EXPONENT_SIGN) {
				if (position + 1 < end) {
					state = numericStateVerifier.verify(state, data.charAt(++position));
				}
			}
			if (state.isEnd()) {
				break;
			}
		}

		// When the state is not complete, the character at offset is checked once more.
		// state.isValid then decides whether position is returned or negated.
		if (!state.isComplete() && offset < end) {
			state = numericStateVerifier.verify(state, data.charAt(offset));
		}

		return state.isValid() ? position : position * -1;
	}

	static boolean isHexadecimalLiteral(final String data, final int offset) {
		// Only a lower-case "0x" prefix matches here.
		return data.startsWith("0x", offset);
	}

	static int verifyHexadecimalLiteral(final String data, final int offset) {
		// Consumes hex digits after "0x"; a bare "0x" returns offset + 2.
		return verifyLiteralUsingChecker(data, offset + 2, HEX_CHECKER);
	}

	private static int verifyLiteralUsingChecker(final String data, final int offset, final CharChecker checker) {
		int index;
		// Returns the first index whose character fails the checker, or the data length.
		for (index = offset; index < data.length() && checker.matches(data.charAt(index)); ++index) {
		}
		return index;
	}

	static boolean isMoneyLiteral(final String data, final int offset) {
		int index = offset;
		char ch = data.charAt(index);
		// A sign counts only if a currency symbol follows, as in "-$5".
		if (ch == '+' || ch == '-') {
			if (++index >= data.length()) {
				return false;
			}
			ch = data.charAt(index);
		}
		return CURRENCY_SYMBOL_CHECKER.matches(ch);
	}

	static int verifyMoneyLiteral(final String data, final int offset) {
		int index = offset;
		char ch = data.charAt(index);
		if (ch == '+' || ch == '-') {
			++index;
		}

		// Skips the currency symbol; the amount allows digits and one dot. For example, "$12.50,"
		// returns 6 at the comma and "$1.2.3" returns 4 at the second dot. The result is never
		// negated, so a bare "$" returns 1.
		++index;
		boolean dotEncountered = false;

		for (final int n = data.length(); index < n; ++index) {
			ch = data.charAt(index);
			if (ch == '.') {
				if (dotEncountered) {
					return index;
				} else {
					dotEncountered = true;
				}
			} else if (!DIGIT_CHECKER.matches(ch)) {
				return index;
			}
		}

		return index;
	}

	@Override
	protected MSSQLToken getUnknownToken() {
		return MSSQLToken.UNKNOWN_TOKEN;
	}

	@Override
	protected MSSQLToken getLengthOneDelimiterToken() {
		return MSSQLToken.LENGTH_ONE_DELIMITER;
	}

	@Override
	public DatabaseVendor getDatabaseVendor() {
		return DatabaseVendor.MSSQL;
	}

}
