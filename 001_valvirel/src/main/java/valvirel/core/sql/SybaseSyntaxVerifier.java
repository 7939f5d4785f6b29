/*
 * Splits a Sybase SQL statement into lexical tokens and checks each one. identifyNextToken picks a
 * token kind at a position by trying detectors in a fixed order. verifyNextToken then runs the
 * matching verify method, which returns the index just past the token, or the failing position
 * negated on error paths. The is-methods only peek at a few characters, and each verify-method
 * assumes its is-method returned true at that index. The quotedIdentifierMode flag, fixed in the
 * constructor, decides whether a double quote opens a string literal or a delimited identifier.
 */
package valvirel.core.sql;

import java.util.Arrays;
import java.util.HashSet;

import valvirel.core.sql.NumericStateVerifier.NumericState;
import valvirel.core.tainting.TaintInformationService;

/**
 * Lexical verifier for Sybase SQL statements.
 * 
 * @see SQLSyntaxVerifier
 */
final class SybaseSyntaxVerifier extends
		SQLSyntaxVerifier<SybaseSQLToken> {

	/**
	 * When true, '"' opens a delimited identifier; when false, it opens a string literal, the same
	 * as '\''.
	 */
	private final boolean quotedIdentifierMode;

	/**
	 * Only the longest matching entry counts, so "<=" is read as one length-two delimiter rather
	 * than "<" followed by "=".
	 */
	private static final PrefixTree PREFIX_TREE = new PrefixTree(Arrays.asList(
		"+",
		"-",
		"*",
		"/",
		"%",
		"&",
		"|",
		"^",
		"~",
		"=",
		">",
		"<",
		">=",
		"<=",
		"<>",
		"!<",
		"!=",
		"!>",
		"*=",
		"=*",
		"||",
		"(",
		")",
		";",
		",",
		":"
		// We look only at the delimiters that form the grammar of queries.
		// This includes "(" and ")" because it affects the grammar of SQL
		// statements (e.g. "CALL usr.func1("x")")
		));

	SybaseSyntaxVerifier(boolean quotedIdentifierMode, TaintInformationService service) {
		super(service);
		this.quotedIdentifierMode = quotedIdentifierMode;
	}

	/**
	 * Returns 0 when no entry matches, which identifyNextToken turns into UNKNOWN_TOKEN.
	 */
	private int getDelimiterLength(String sql, int index) {
		return PREFIX_TREE.getLongestPrefixLength(sql, index);
	}

	/**
	 * Re-runs only the detector that belongs to the given comment token, so any other token kind
	 * gives false.
	 */
	@Override
	protected boolean isComment(SybaseSQLToken token, String sql, int index) {
		if (token == SybaseSQLToken.SINGLE_LINE_COMMENT)
			return isSingleLineComment(sql, index);
		else if (token == SybaseSQLToken.MULTI_LINE_COMMENT)
			return isMultiLineComment(sql, index);
		return false;
	}

	@Override
	protected SybaseSQLToken identifyNextToken(String sql, int index) {
		if (isSingleLineComment(sql, index))
			return SybaseSQLToken.SINGLE_LINE_COMMENT;
		if (isMultiLineComment(sql, index))
			return SybaseSQLToken.MULTI_LINE_COMMENT;
		// Hex comes before numeric because "0x1F" would otherwise be read as the number 0 followed
		// by the identifier "x1F".
		if (isHexadecimalLiteral(sql, index))
			return SybaseSQLToken.HEX_LITERAL;
		// A sign followed by a digit, as in "-5", becomes a numeric literal here before the "-"
		// delimiter is considered.
		if (isNumericLiteral(sql, index))
			return SybaseSQLToken.NUMERIC_LITERAL;
		if (isStringLiteral(sql, index))
			return SybaseSQLToken.STRING_LITERAL;
		if (isDelimitedIdentifier(sql, index))
			return SybaseSQLToken.DELIMITED_IDENTIFIER;
		if (isIdentifier(sql, index))
			return SybaseSQLToken.IDENTIFIER;
		// Money is tried after identifiers, since a currency symbol can never start a regular
		// identifier.
		if (isMoneyLiteral(sql, index))
			return SybaseSQLToken.MONEY;
		switch (getDelimiterLength(sql, index)) {
			case 1:
				return SybaseSQLToken.LENGTH_ONE_DELIMITER;
			case 2:
				return SybaseSQLToken.LENGTH_TWO_DELIMITER;
			default:
				return SybaseSQLToken.UNKNOWN_TOKEN;
		}
	}

	/**
	 * Delimiters advance by their fixed length, and every other kind defers to its own verify
	 * method.
	 */
	@Override
	protected int verifyNextToken(SybaseSQLToken token, String sql, int index) {
		switch (token) {
			case LENGTH_ONE_DELIMITER:
				index++;
				return index;
			case LENGTH_TWO_DELIMITER:
				index += 2;
				return index;
			case SINGLE_LINE_COMMENT:
				return verifySingleLineComment(sql, index);
			case MULTI_LINE_COMMENT:
				return verifyMultiLineComment(sql, index);
			case STRING_LITERAL:
				return verifyStringLiteral(sql, index);
			case NUMERIC_LITERAL:
				return verifyNumericLiteral(sql, index);
			case IDENTIFIER:
				return verifyIdentifier(sql, index);
			case DELIMITED_IDENTIFIER:
				return verifyDelimitedIdentifier(sql, index);
			case HEX_LITERAL:
				return verifyHexadecimalLiteral(sql, index);
			case MONEY:
				return verifyMoneyLiteral(sql, index);
			default:
				// An unrecognised token returns its start position negated.
				return index * -1;
		}
	}

	// Used by verifyNumericLiteral; Sybase numerics take no type suffix
	private final NumericStateVerifier numericStateVerifier = new NumericStateVerifier() {
		@Override
		protected NumericStateVerifier.NumericState nextStateForSuffix() {
			throw new IllegalStateException("SUFFIX is not a valid state");
		}
		@Override
		protected boolean isSuffix(char c) {
			return false;
		}
		@Override
		protected boolean isDigit(char c) {
			return DIGIT_CHECKER.matches(c);
		}
	};

	/**
	 * Matches only characters in the fixed set below. It is used to start money literals and
	 * inside regular identifiers.
	 */
	private static final CharChecker CURRENCY_SYMBOL_CHECKER = new CharChecker() {
		private HashSet<Character> ALLOWED_CHARS = new HashSet<Character>(
			Arrays.asList(
				'\u0024',
				'\u00A2',
				'\u00A3',
				'\u00A4',
				'\u00A5',
				'\u09F2',
				'\u09F3',
				'\u0E3F',
				'\u17DB',
				'\u20A0',
				'\u20A1',
				'\u20A2',
				'\u20A3',
				'\u20A4',
				'\u20A5',
				'\u20A6',
				'\u20A7',
				'\u20A8',
				'\u20A9',
				'\u20AA',
				'\u20AB',
				'\u20AC',
				'\u20AD',
				'\u20AE',
				'\u20AF',
				'\u20B0',
				'\u20B1',
				'\uFDFC',
				'\uFE69',
				'\uFF04',
				'\uFFE0',
				'\uFFE1',
				'\uFFE5',
				'\uFFE6'));
		@Override
		public boolean matches(char c) {
			return ALLOWED_CHARS.contains(c);
		}
	};
    
    /**
     * Accepts an optional leading sign, but only if a currency symbol follows it.
     */
    private boolean isMoneyLiteral(String sql, int index) {
        char ch = sql.charAt(index);
        if (ch == '-' || ch == '+') {
            index++;
            if (index >= sql.length())
            	return false;
            ch = sql.charAt(index);
        }
        return CURRENCY_SYMBOL_CHECKER.matches(ch);
    }
    
    // A money literal is an optional sign, a currency symbol, another optional
    // sign and then digits with at most one decimal point.
    private int verifyMoneyLiteral(String sql, int index) {
    	char ch = sql.charAt(index);
    	if (ch == '-' || ch == '+')
    		index++;
    	// Steps past the currency symbol. A lone symbol at the end of the string is accepted with
    	// no digits.
    	index++;
    	if (index >= sql.length())
    		return index;
    	else {
    		char next = sql.charAt(index);
    		if (next == '-' || next == '+') {
    			index++;
    			if (index >= sql.length() || (!DIGIT_CHECKER.matches(sql.charAt(index)) && sql.charAt(index) != '.'))
    				return index*-1;
    		}
    	}
        // For "$-12.5 " the sign after the symbol is skipped, and "12.5" is consumed, returning
        // the index of the space. In "$1.2.3" the second dot ends the literal.
        boolean dotSeen = false;
        while (index < sql.length()) {
            ch = sql.charAt(index);
            if (ch == '.') {
                if (dotSeen) return index;
                dotSeen = true; 
            } else if (!DIGIT_CHECKER.matches(ch)) {
            	return index;
            }
            index++;
        }
        return index;
    }

	/**
	 * "+.5" and "7" qualify. A lone "." or a sign at the end of the string does not.
	 */
	private boolean isNumericLiteral(String sql, int index) {
		char ch = sql.charAt(index);
		if (ch == '-' || ch == '+') {
			index++;
			if (index >= sql.length())
				return false;
			ch = sql.charAt(index);
		}
		if (ch == '.') {
			index++;
			if (index >= sql.length())
				return false;
			ch = sql.charAt(index);
		}
		return DIGIT_CHECKER.matches(ch);
	}

	// Walks the numeric literal through the numeric state machine, including
	// an optional exponent and exponent sign.
	private int verifyNumericLiteral(String sql, int index) {
		// No bounds check is needed after the sign, because isNumericLiteral already confirmed
		// that a character follows it.
		char ch = sql.charAt(index);
		NumericState state;
		if (ch == '+' || ch == '-') {
			index++;
			ch = sql.charAt(index);
		}
		if (ch == '.') {
			state = NumericState.DECIMAL;
			index++;
		} else
			state = NumericState.FIRST_DIGIT;
		final int length = sql.length();
		while ((index = skipDigits(sql, index, length)) < length) {
			ch = sql.charAt(index);
			state = numericStateVerifier.verify(state, ch);
			// The character after an exponent marker, and after an exponent sign, is fed to the
			// state machine immediately, so it is not skipped as a digit first.
			if (state == NumericState.EXPONENT && index + 1 < length) {
				ch = sql.charAt(++index);
				state = numericStateVerifier.verify(state, ch);
			}
			if (state == NumericState.EXPONENT_SIGN && index + 1 < length) {
				ch = sql.charAt(++index);
				state = numericStateVerifier.verify(state, ch);
			}
			if (state.isEnd()) {
				break;
			}
			index++;
		}
		// Reaching the end of the string mid-number still succeeds if the final state is valid.
		if (state.isValid())
			return index;
		else
			return index * -1;
	}

	private boolean isHexadecimalLiteral(String sql, int index) {
		// Only the lowercase "0x" prefix is recognised
		return sql.startsWith("0x", index); 
	}

	// Skips the "0x" prefix and all following hex digits
	private int verifyHexadecimalLiteral(String sql, int index) {
		// "0x" with no digits after it still counts as a complete literal.
		index += 2;
		while (index < sql.length()) {
			char ch = sql.charAt(index);
			if (!HEX_CHECKER.matches(ch))
				break;
			index++;
		}
		return index;
	}

	private boolean isStringLiteral(String sql, int index) {
		// The "U&" or "u&" prefix counts only if a quote character follows it.
		if (sql.startsWith("U&", index) || sql.startsWith("u&", index)) {
			index += 2;
			if (index >= sql.length())
			return false;
		}
		char ch = sql.charAt(index);
		return ch == '\'' ||
			ch == '"' && !quotedIdentifierMode;
	}

	private int verifyStringLiteral(String sql, int index) {
		// Unicode escape sequences are not interpreted; only the quoting is
		// verified. A doubled quote character stays inside the literal.
		if (sql.startsWith("U&", index) || sql.startsWith("u&", index))
			index += 2;
		int length = sql.length();
		char quote = sql.charAt(index++);
		// For 'it''s' the doubled quote is stepped over, and the index after the last quote is
		// returned.
		while (index < length) {
			if (sql.charAt(index) == quote)
				if (++index >= length || sql.charAt(index) != quote)
					return index;
			index++;
		}
		// An unterminated literal reports the string length negated.
		return length * -1;
	}

	private boolean isSingleLineComment(String sql, int index) {
		return sql.startsWith("--", index);
	}

	private int verifySingleLineComment(String sql, int index) {
		int length = sql.length();
		index += 2;
		while (index < length) {
			switch (sql.charAt(index)) {
				case '\n':
					// The newline belongs to the comment, so the next token starts after it.
					return index + 1;
				case '\r':
					// A "\r\n" pair is consumed as one line end. A lone '\r' also ends the
					// comment.
					if (++index < length && sql.charAt(index) == '\n')
						index++;
					return index;
			}
			index++;
		}
		// A comment running to the end of the string is accepted and not negated.
		return length;
	}
	
	private boolean isMultiLineComment(String sql, int index) {
		return sql.startsWith("/*", index);
	}

	private int verifyMultiLineComment(String sql, int index) {
		index += 2;
		int indexOf = sql.indexOf("*/", index);
		if (indexOf < 0)
			return sql.length() * -1;
		else
			return indexOf + 2;
	}

	// Characters allowed at the start of a regular identifier
	private static final CharChecker REGULAR_IDENTIFIER_LEADING_CHARACTER_CHECKER = new CharChecker() {
		@Override
		public boolean matches(char c) {
			return c == '@' || c == '_' || c == '#' || LETTER_CHECKER.matches(c);
		}
	};

	// Characters allowed after the first character of a regular identifier
	private static final CharChecker REGULAR_IDENTIFIER_CHECKER = new CharChecker() {
		@Override
		public boolean matches(char c) {
			return LETTER_OR_DIGIT_CHECKER.matches(c) ||
				REGULAR_IDENTIFIER_LEADING_CHARACTER_CHECKER.matches(c) ||
				CURRENCY_SYMBOL_CHECKER.matches(c);
		}
	};

	private boolean isIdentifier(String sql, int index) {
		return REGULAR_IDENTIFIER_LEADING_CHARACTER_CHECKER.matches(sql.charAt(index));
	}

	private int verifyIdentifier(String sql, int index) {
		int length = sql.length();
		// The leading character was already accepted by isIdentifier.
		index++;
		while (index < length) {
			char ch = sql.charAt(index);
			if (REGULAR_IDENTIFIER_CHECKER.matches(ch)) {
				index++;
				continue;
			} else if (ch == '.') {
				// A dot at the very end of the string is an error. Otherwise the next name part is
				// checked.
				if (++index >= length)
					return index * -1;
				else
					return verifyMultiPartIdentifier(sql, index, 1);
			} else
				return index;
		}
		return length;
	}

	/**
	 * A part may be a delimited or regular identifier, or "*". partCount limits consecutive empty
	 * parts, so "a..b" passes and "a...b" fails. verifyIdentifier restarts the count at 1 for each
	 * later dot.
	 */
	private int verifyMultiPartIdentifier(String sql, int index, int partCount) {
		if (isDelimitedIdentifier(sql, index))
			return verifyDelimitedIdentifier(sql, index);
		else if (isIdentifier(sql, index))
			return verifyIdentifier(sql, index);
		else if (sql.charAt(index) == '*')
			return index + 1;
		else if (sql.charAt(index) == '.') {
			// Empty name parts ("a..b") are allowed a limited number of times
			if (++index < sql.length() && ++partCount <= 2)
				return verifyMultiPartIdentifier(sql, index, partCount);
		}
		return index * -1;
	}

	private boolean isDelimitedIdentifier(String sql, int index) {
		char ch = sql.charAt(index);
		return ch == '"' && quotedIdentifierMode || ch == '[';
	}

	// Delimited identifiers are "..." (a doubled quote stays inside) or [...]
	private int verifyDelimitedIdentifier(String sql, int index) {
		char ch = sql.charAt(index);
		// Brackets close with ']', and double quotes close with the same character.
		char closing = ch == '[' ? ']' : ch;
		int length = sql.length();
		index++;
		while (index < length) {
			if (sql.charAt(index) == closing)
			 	if (++index >= length)
					return index;
				else {
				char next = sql.charAt(index);
				// A "." continues a multi-part name
				if (next == '.') {
					if (++index >= length)
						return index * -1;
					else
						return verifyMultiPartIdentifier(sql, index, 1);
				}
				// Only a doubled '"' continues the identifier. For brackets, the first ']' always
				// ends it, so "[a]]" stops after "[a]".
				if (closing != '"' || next != closing)
					return index;
			}
			index++;
		}
		// An unclosed identifier reports the string length negated.
		return length * -1;
	}

	@Override
	protected SybaseSQLToken getUnknownToken() {
		return SybaseSQLToken.UNKNOWN_TOKEN;
	}

	@Override
	protected SybaseSQLToken getLengthOneDelimiterToken() {
		return SybaseSQLToken.LENGTH_ONE_DELIMITER;
	}

	@Override
	public DatabaseVendor getDatabaseVendor() {
		return DatabaseVendor.SYBASE;
	}

}
