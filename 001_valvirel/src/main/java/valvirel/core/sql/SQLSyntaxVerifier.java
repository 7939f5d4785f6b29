package valvirel.core.sql;

import java.util.Arrays;
import java.util.EnumSet;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDataIterator;
import valvirel.core.tainting.TaintDebugger;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSource;

/**
 * A parser to detect syntactic mutations in SQL queries, aimed at avoiding SQL-Injections (SQLI).
 * 
 * Syntactic-mutation tainted queries occur when source(s)-tainted strings are able to imply SQL tokens
 * (e.g., basic tokens like numbers, character identifiers, and complex tokens like comments) instead of
 * (or in addition to) representing character values. If a tainted parameter, once joined with the
 * non-parameter components of the query, produces such a mutation, it is reported as a possible SQLI.
 * 
 * The query is tokenized and each token is checked against the tainted range for syntax overflow
 * (several consecutive tainted syntax tokens) and syntax underflow (tainted comments cutting off
 * the rest of the query).
 */
public abstract class SQLSyntaxVerifier<T extends Token> {
	
	/**
	 * Character.digit also accepts non-ASCII Unicode digits, and for radix 16 fullwidth A to F.
	 * LETTER_CHECKER accepts ASCII letters only.
	 */
	protected static final CharChecker HEX_CHECKER = new CharChecker() {
		@Override
		public boolean matches(char c) {
			return Character.digit(c, 16) >= 0;
		}
	};

	protected static final CharChecker BINARY_CHECKER = new CharChecker() {
		@Override
		public boolean matches(char c) {
			return Character.digit(c, 2) >= 0;
		}
	};

	protected static final CharChecker WHITESPACE_CHECKER = new CharChecker() {
		@Override
		public boolean matches(char c) {
			return Character.isWhitespace(c);
		}
	};

	protected static final CharChecker DIGIT_CHECKER = new CharChecker() {
		@Override
		public boolean matches(char c) {
			return Character.digit(c, 10) >= 0;
		}
	};

	protected static final CharChecker LETTER_CHECKER = new CharChecker() {
		@Override
		public boolean matches(char c) {
			return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
		}
	};

	protected static final CharChecker LETTER_OR_DIGIT_CHECKER = new CharChecker() {
		@Override
		public boolean matches(char c) {
			return LETTER_CHECKER.matches(c) || DIGIT_CHECKER.matches(c);
		}
	};

	/*
	 * Global Settings.
	 */

	private static final PrefixTree DELIMITERS_FOR_PREPARED_STATEMENTS = new PrefixTree(Arrays.asList(new String[] { "?" }));
	/**
	 * Callable statements also treat the braces of JDBC escape syntax as delimiters, as in "{call
	 * p(?)}".
	 */
	private static final PrefixTree DELIMITERS_FOR_CALLABLE_STATEMENTS = new PrefixTree(Arrays.asList(new String[] { "?", "{", "}" }));

	/**
	 * Stores whether tainted token tracing might have to be enabled.
	 */
	static final boolean TRACE_TAINTED_LEXING = TaintDebugger.traceTainting();

	/**
	 * Service for querying taint information.
	 */
	private final TaintInformationService taintInformationService;

	protected SQLSyntaxVerifier(TaintInformationService taintInformationService) {
		this.taintInformationService = taintInformationService;
	}

	public abstract DatabaseVendor getDatabaseVendor();

	/* ---------------------------------------------------------------- */
	// Tainted Syntax Mutation Structure
	/* ---------------------------------------------------------------- */

	/**
	 * Creates a syntax verification failure with a particular reason and position.
	 * 
	 * @param syntaxVerificationResult the failure reason; must not be VALID.
	 * @param position the position of the failure.
	 * @param tokenValue the traced token value, or null.
	 * @return the failure.
	 */
	private final SyntaxVerificationFailure abort(SyntaxVerificationResult syntaxVerificationResult, int position, String tokenValue) {
		// VALID is not a failure, so callers must always pass a failing reason.
		if (syntaxVerificationResult == SyntaxVerificationResult.VALID) {
			throw new IllegalArgumentException("Illegal abort reason");
		} else {
			return new SyntaxVerificationFailure(syntaxVerificationResult, position, tokenValue);
		}
	}

	/* ---------------------------------------------------------------- */
	// Verification Algorithm
	/* ---------------------------------------------------------------- */

	TaintedParamInfo verifyStatement(String sql, QueryType queryType, EnumSet<TaintSource> sources) {
		TaintedParamInfo taintedParam = null;
 
		TaintData[] taintData = taintInformationService.getTaintData(sql);

		// Each contiguous run tainted by one of the given sources is verified on its own, and the
		// first unsafe run is returned. A query with no such run returns null.
		TaintDataIterator iterator = TaintDataIterator.iterator(sql, taintData, sources);
		while (iterator.hasNext()) {
			iterator.next();
			taintedParam = verifyParam(sql, queryType, iterator.getStartIndex(), iterator.getEndIndex(), taintData);
			if (taintedParam != null) {
				return taintedParam;
			}
		}

		return null;
	}

	/**
	 * Analyzes a parameter inside the SQL query originating from the  taint source.
	 * 
	 * @param sql the SQL query.
	 * @param queryType the given query type
	 * @param taintBeginIndex the beginning of a tainted parameter (inclusive).
	 * @param taintEndIndex the end of a tainted parameter (exclusive).
	 * @param taintData the taint data of the query.
	 * @return the tainted parameter information, or null if the parameter is safe.
	 */
	private TaintedParamInfo verifyParam(String sql, QueryType queryType, int taintBeginIndex, int taintEndIndex, TaintData[] taintData) {
		SyntaxVerificationFailure failure = verifyChars(sql, queryType, taintBeginIndex, taintEndIndex); 
		// The reported text is exactly the tainted range, even when the failure position lies
		// outside it.
		SyntaxVerificationResult check = failure == null ? SyntaxVerificationResult.VALID : failure.reason;
		return check.isSafe() ?
				null :
				new TaintedParamInfo(sql.substring(taintBeginIndex, taintEndIndex), taintData);
	}

	/* ---------------------------------------------------------------- */
	// a Few Generalized SQL Utils
	/* ---------------------------------------------------------------- */

	protected CharChecker getWhiteSpaceChecker() {
		return WHITESPACE_CHECKER;
	}

	/**
	 * Skips any white space sequence starting at the specified index.
	 * 
	 * @param sql the SQL query.
	 * @param index the given location in the query.
	 * @return the position immediately after the end of the identified white-space character(s), or <code>length</code>.
	 */
	protected final int skipWhitespace(String sql, int index, int length) {
		return skip(sql, index, length, getWhiteSpaceChecker());
	}

	/**
	 * Skips any decimal digit sequence starting at the specified index.
	 * 
	 * @param sql the SQL query.
	 * @param index the given location in the query.
	 * @return the position immediately after the end of the identified digit(s), or <code>length</code>.
	 */
	protected final int skipDigits(String sql, int index, int length) {
		return skip(sql, index, length, DIGIT_CHECKER);
	}

	/**
	 * Returns index unchanged when the first character does not match, and never returns more than
	 * length.
	 */
	private final int skip(String sql, int index, int length, CharChecker checker) {
		while (index < length) {
			char c = sql.charAt(index);
			if (!checker.matches(c)) {
				break;
			}
			index++;
		}
		return index;
	}

	protected interface CharChecker {

		boolean matches(char c);
	}

	protected abstract int verifyNextToken(T token, String sql, int index);

	protected abstract boolean isComment(T token, String sql, int index);

	/* ---------------------------------------------------------------- */
	// Provided String Tokenization
	/* ---------------------------------------------------------------- */

	protected abstract T getUnknownToken();

	protected abstract T getLengthOneDelimiterToken();

	/**
	 * Tokenizes the whole query from index 0, because token boundaries inside the tainted range
	 * depend on all the text before it. previousToken holds the last tainted syntax token.
	 * Comments do not reset it, so two tainted tokens separated only by a comment still count as
	 * consecutive.
	 */
	final SyntaxVerificationFailure verifyChars(String sql, QueryType queryType, int taintedParamBeginIndex, int taintedParamEndIndex) {
		Token previousToken = null;

		int currentIndex = 0;
		int length = sql.length();
		T token;
		SyntaxVerificationFailure result = null;

		while (currentIndex < length) {
			// Skip white space.
			int skippedIndex = skipWhitespace(sql, currentIndex, length);
			// Trailing whitespace ends the scan with no failure.
			if (skippedIndex == length) {
				break;
			}

			// Identify the next token, falling back to JDBC-specific delimiters.
			token = identifyNextToken(sql, skippedIndex);
			T tokenInstance;
			if (token.isUnknownToken()) {
				tokenInstance = identifyNextJdbcToken(sql, queryType, skippedIndex);
				if (tokenInstance.isUnknownToken()) {
					// A character that neither the vendor lexer nor the JDBC delimiters recognize
					// aborts the check, even outside the tainted range.
					return abort(SyntaxVerificationResult.LEXICAL_ERROR, skippedIndex, tokenInstance, sql, skippedIndex, taintedParamEndIndex);
				}
			} else {
				tokenInstance = token;
			}

			// A negative index signals an illegal character sequence or an unterminated token.
			currentIndex = verifyNextToken(tokenInstance, sql, skippedIndex);
			if (currentIndex < 0) {
				// verifyNextToken reports an error as a negated position. For example, -17 becomes
				// position 17.
				currentIndex *= -1;
				return abort(SyntaxVerificationResult.LEXICAL_ERROR, currentIndex, tokenInstance, sql, skippedIndex, currentIndex);
			}

			if (isNextTokenTaintedSyntax(tokenInstance, skippedIndex, currentIndex, taintedParamBeginIndex, taintedParamEndIndex)) {
				result = checkForSyntaxUnderflow(tokenInstance, sql, skippedIndex, currentIndex, taintedParamBeginIndex, taintedParamEndIndex);
				if (result != null) {
					return result;
				}

				result = checkForSyntaxOverflow(previousToken, tokenInstance, sql, skippedIndex, currentIndex);
				if (result != null) {
					return result;
				}
				// Set only after both checks pass, so the next tainted syntax token triggers an
				// overflow.
				previousToken = tokenInstance;
			} else if (previousToken != null && !tokenInstance.isComment()) {
				previousToken = null;
			}
		}

		// Always null here, because every non-null result has already been returned.
		return result;
	}

	private T identifyNextJdbcToken(String sql, QueryType queryType, int skippedIndex) {
		switch (queryType) {
		case PREPARED_STATEMENT:
			return identifyPreparedStatementToken(sql, skippedIndex);
		case CALLABLE_STATEMENT:
			return identifyCallableStatementToken(sql, skippedIndex);
		default:
			return getUnknownToken();
		}
	}

	private T identifyPreparedStatementToken(String sql, int skippedIndex) {
		// Only a one-character match counts. "?" becomes a delimiter only when the vendor lexer
		// returned the unknown token for it.
		if (DELIMITERS_FOR_PREPARED_STATEMENTS.getLongestPrefixLength(sql, skippedIndex) == 1) {
			return getLengthOneDelimiterToken();
		}
		return getUnknownToken();
	}

	private T identifyCallableStatementToken(String sql, int skippedIndex) {
		if (DELIMITERS_FOR_CALLABLE_STATEMENTS.getLongestPrefixLength(sql, skippedIndex) == 1) {
			return getLengthOneDelimiterToken();
		}
		return getUnknownToken();
	}

	protected abstract T identifyNextToken(String sql, int index);

	private final SyntaxVerificationFailure checkForSyntaxOverflow(Token previousToken, Token tokenInstance, String sql, int skippedIndex,
			int currentIndex) {
		// A previous tainted syntax token followed by another one is a syntax overflow.
		if (previousToken != null) {
			return abort(SyntaxVerificationResult.SYNTAX_OVERFLOW, skippedIndex, tokenInstance, sql, skippedIndex, currentIndex);
		}
		return null;
	}

	private SyntaxVerificationFailure checkForSyntaxUnderflow(T token, String sql, int skippedIndex, int currentIndex,
			int taintedParamBeginIndex, int taintedParamEndIndex) {
		// A tainted comment that starts before the parameter is an underflow, reported at the
		// comment's last character. A comment starting inside the parameter is an underflow when
		// untainted text other than whitespace follows the parameter and that text is not itself a
		// comment.
		if (token.isComment()) {
			if (skippedIndex < taintedParamBeginIndex) {
				return abort(SyntaxVerificationResult.SYNTAX_UNDERFLOW, currentIndex - 1, token, sql, skippedIndex, currentIndex);
			}

			int length = sql.length();
			int afterParamIndex = skipWhitespace(sql, taintedParamEndIndex, length);
			if (afterParamIndex < length && !isComment(token, sql, taintedParamEndIndex)) {
				return abort(SyntaxVerificationResult.SYNTAX_UNDERFLOW, afterParamIndex, token, sql, skippedIndex, currentIndex);
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Checks whether a given token is tainted syntax, given the provided tainted range.
	 * 
	 * If the token is outside of the tainted parameter, or surrounding it, then we return false.
	 * If it is inside, then we return true unless it is a comment. Tokens crossing a boundary
	 * of the tainted parameter are considered tainted syntax.
	 * 
	 * @param token a syntactic token matched at the given location.
	 * @param beginTokenIndex the beginning of the token (inclusive).
	 * @param endTokenIndex the end of the token (exclusive).
	 * @param taintedParamBeginIndex the beginning of the tainted parameter (inclusive).
	 * @param taintedParamEndIndex the end of the tainted parameter (exclusive).
	 * @return whether the token is tainted syntax.
	 */
	private final boolean isNextTokenTaintedSyntax(Token token, int beginTokenIndex, int endTokenIndex,
			int taintedParamBeginIndex, int taintedParamEndIndex) {
		// Anything left side, or right side.
		if (isTokenOutsideTaintedRange(token, beginTokenIndex, endTokenIndex, taintedParamBeginIndex, taintedParamEndIndex)) {
			// The order matters. The later checks assume the token is neither outside nor
			// surrounding the range.
			return false;
		} else if (isTokenAroundTaintedRange(token, beginTokenIndex, endTokenIndex, taintedParamBeginIndex, taintedParamEndIndex)) {
			// Surrounding token (e.g., a quoted value containing the parameter).
			return false;
		} else if (isTokenInsideTaintedRange(token, beginTokenIndex, endTokenIndex, taintedParamBeginIndex, taintedParamEndIndex)) {
			return !token.isComment();
		} else {
			// Token crossing a boundary of the tainted parameter.
			return true;
		}
	}

	private final boolean isTokenOutsideTaintedRange(Token token, int beginTokenIndex, int endTokenIndex, int taintedParamBeginIndex,
			int taintedParamEndIndex) {
		// Adjacent unquoted tokens are not considered outside, since they may join with the parameter.
		if (endTokenIndex < taintedParamBeginIndex || beginTokenIndex > taintedParamEndIndex) {
			return true;
		} else if (endTokenIndex == taintedParamBeginIndex || beginTokenIndex == taintedParamEndIndex) {
			if (token.isUnquotedTokenType()) {
				return false;
			}
			return true;
		}
		return false;
	}

	private final boolean isTokenAroundTaintedRange(Token token, int beginTokenIndex, int endTokenIndex, int taintedParamBeginIndex,
			int taintedParamEndIndex) {
		if (beginTokenIndex < taintedParamBeginIndex && endTokenIndex > taintedParamEndIndex) {
			if (token.isComment()) {
				// A comment only surrounds the parameter if its delimiters are not adjacent to it.
				if (beginTokenIndex < taintedParamBeginIndex - 1 && endTokenIndex > taintedParamEndIndex + 1) {
					return true;
				}
				return false;
			}
			return true;
		}
		return false;
	}

	private final boolean isTokenInsideTaintedRange(Token token, int beginTokenIndex, int endTokenIndex, int taintedParamBeginIndex,
			int taintedParamEndIndex) {
		if (beginTokenIndex >= taintedParamBeginIndex && endTokenIndex <= taintedParamEndIndex) {
			return true;
		} else {
			return false;
		}
	}

	private final SyntaxVerificationFailure abort(SyntaxVerificationResult syntaxVerificationResult, int position, Token typedInstance, String sql,
			int beginTokenIndex, int endTokenIndex) {
		String tokenValue = null;
		// Token text is built only when tracing is on. Otherwise the failure carries a null token
		// value.
		if (TRACE_TAINTED_LEXING) {
			if (typedInstance != null) {
				tokenValue = typedInstance.toString();
				if (sql == null || beginTokenIndex < 0 || endTokenIndex < beginTokenIndex || endTokenIndex > sql.length()) {
					// The token range cannot be extracted from the query.
					tokenValue = typedInstance.toString();
				} else {
					// Capacity covers the token text, one space and two quotes.
					StringBuilder builder = new StringBuilder(endTokenIndex - beginTokenIndex + tokenValue.length() + 3);
					builder.append(tokenValue).append(' ').append('\"');
					builder.append(sql, beginTokenIndex, endTokenIndex);
					builder.append('\"');
					tokenValue = builder.toString();
				}
			} else {
				tokenValue = sql.substring(beginTokenIndex, endTokenIndex);
			}
		}
		return abort(syntaxVerificationResult, position, tokenValue);
	}
}
