package valvirel.core.sql;

import valvirel.core.tainting.TaintInformationService;

final class OracleSQLSyntaxVerifier extends SQLSyntaxVerifier<OracleSQLToken> {

    private static final char[] SIMPLE_DELIMITER_SYMBOLS =
        { '+', '%', '\'', '.', '/', '(', ')', ':', ',', '*', '"', '=', '<',
                '>', '@', ';', '-' };

    private static final String[] COMPOUND_DELIMITER_SYMBOLS = { ":=", "=>",
            "||", "**", "<<", ">>", "/*", "*/", "..", "<>", "!=", "~=", "^=",
            "<=", ">=", "--" };

    private static final char[] INVALID_ALTERNATE_QUOTE_DELIMITERS =
        { ' ', '\t', '\r' };

    private static final String[] ALTERNATE_QUOTE_DELIMITER_PAIRS =
        { "[]", "{}", "<>", "()" };

    private static final CharChecker WHITESPACE_CHECKER = new CharChecker() {
        @Override
        public boolean matches(char c) {
            return c == '\u0000' ||
                Character.isWhitespace(c);
        }
    };

    @Override
    protected CharChecker getWhiteSpaceChecker() {
        return WHITESPACE_CHECKER;
    }

    private final NumericStateVerifier numericStateVerifier =
        new NumericStateVerifier() {

            @Override
            protected NumericState nextStateForSuffix() {
                return NumericState.VALID_END;
            }

            @Override
            protected boolean isDigit(char c) {
                return DIGIT_CHECKER.matches(c);
            }

            @Override
            protected boolean isSuffix(char c) {
                return c == 'f' || c == 'F' || c == 'd' || c == 'D';
            }
        };

    public OracleSQLSyntaxVerifier(TaintInformationService taint) {
        super(taint);
    }

    @Override
    protected OracleSQLToken identifyNextToken(String sql, int index) {
        if (isSingleLineComment(sql, index)) {
            return OracleSQLToken.SINGLE_LINE_COMMENT;
        } else if (isMultiLineComment(sql, index)) {
            return OracleSQLToken.MULTI_LINE_COMMENT;
        } else if (isNumericLiteral(sql, index)) {
            return OracleSQLToken.NUMERIC_LITERAL;
        } else if (isStringLiteral(sql, index)) {
            return OracleSQLToken.STRING_LITERAL;
        } else if (isQuotedIdentifier(sql, index)) {
            return OracleSQLToken.QUOTED_IDENTIFIER;
        } else if (isIdentifier(sql, index)) {
            return OracleSQLToken.IDENTIFIER;
        } else if (isCompoundDelimiter(sql, index)) {
            return OracleSQLToken.COMPOUND_DELIMITER;
        } else if (isSimpleDelimiter(sql, index)) {
            return OracleSQLToken.SIMPLE_DELIMITER;
        } else {
            return OracleSQLToken.UNKNOWN_TOKEN;
        }
    }

    // returns the index after the token, or a negated index on invalid input
    @Override
    protected int verifyNextToken(
            OracleSQLToken token, String sql, int index) {
        switch (token) {
            case SIMPLE_DELIMITER:
                return index + 1;
            case COMPOUND_DELIMITER:
                return index + 2;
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
            case QUOTED_IDENTIFIER:
                return verifyQuotedIdentifier(sql, index);
            default:
                return index * -1;
        }
    }

    private boolean isCompoundDelimiter(String sql, int index) {
        int next = index + 1;
        if (next < sql.length()) {
            char currentChar = sql.charAt(index);
            char nextChar = sql.charAt(next);
            for (String symbol : COMPOUND_DELIMITER_SYMBOLS) {
                if (currentChar == symbol.charAt(0) &&
                        nextChar == symbol.charAt(1)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isSimpleDelimiter(String sql, int index) {
        char currentChar = sql.charAt(index);

        for (char symbol : SIMPLE_DELIMITER_SYMBOLS) {
            if (currentChar == symbol) {
                return true;
            }
        }

        return false;
    }

    private boolean isStringLiteral(String sql, int index) {
        char currentChar = sql.charAt(index);
        int sqlLength = sql.length();

        if (currentChar == 'N' || currentChar == 'n') {
            if (++index >= sqlLength) {
                return false;
            }

            currentChar = sql.charAt(index);
        }

        if (currentChar == 'Q' || currentChar == 'q') {
            if (++index >= sqlLength) {
                return false;
            }

            currentChar = sql.charAt(index);
        }

        return currentChar == '\'';
    }

    private boolean isQuotedIdentifier(String sql, int index) {
        return sql.charAt(index) == '"';
    }

    private boolean isIdentifier(String sql, int index) {
        return Character.isLetter(sql.charAt(index)) &&
            !isStringLiteral(sql, index);
    }

    private boolean isNumericLiteral(String sql, int index) {
        char currentChar = sql.charAt(index);
        int sqlLength = sql.length();

        if (currentChar == '-' || currentChar == '+') {
            if (isSingleLineComment(sql, index) || index + 1 >= sqlLength) {
                return false;
            }

            currentChar = sql.charAt(++index);
        }

        if (currentChar == '.') {
            if (index + 1 >= sqlLength) {
                return false;
            }

            currentChar = sql.charAt(++index);
        }

        return Character.isDigit(currentChar);
    }

    @Override
    protected boolean isComment(
            OracleSQLToken token, String sql, int index) {
        if (token == OracleSQLToken.SINGLE_LINE_COMMENT) {
            return isSingleLineComment(sql, index);
        } else if (token == OracleSQLToken.MULTI_LINE_COMMENT) {
            return isMultiLineComment(sql, index);
        } else {
            return false;
        }
    }

    private boolean isSingleLineComment(String sql, int index) {
        return sql.regionMatches(index, "--", 0, 2);
    }

    private boolean isMultiLineComment(String sql, int index) {
        return sql.regionMatches(index, "/*", 0, 2);
    }

    private int verifySingleLineComment(String sql, int endIndex) {
        int sqlLength = sql.length();

        // start checking after prefix
        for (int index = endIndex + 2; index < sqlLength; index++) {
            char currentChar = sql.charAt(index);
            if (currentChar == '\n') {
                return index + 1;
            } else if (currentChar == '\r') {
                if (++index < sqlLength && sql.charAt(index) == '\n') {
                    index++;
                }
                return index;
            }
        }

        return sqlLength;
    }

    private int verifyMultiLineComment(String sql, int endIndex) {
        int index = sql.indexOf("*/", endIndex + 2);
        if (index >= 0) {
            index += 2; // length of postfix
        }

        return index;
    }

    private int verifyStringLiteral(String sql, int index) {
        int sqlLength = sql.length();
        char currentChar = sql.charAt(index);

        if (currentChar == 'N' || currentChar == 'n') {
            currentChar = sql.charAt(++index);
        }

        if (currentChar == 'Q' || currentChar == 'q') {
            return verifyAlternateQuotedStringLiteral(sql, ++index);
        }

        for (++index; index < sqlLength; index++) {
            if (sql.charAt(index) == '\'') {
                if (++index >= sqlLength) {
                    return index;
                } else if (sql.charAt(index) != '\'') {
                    return index;
                }
            }
        }

        // invalid string literal
        return sqlLength * -1;
    }

    private final int verifyAlternateQuotedStringLiteral(
            String sql, int index) {
        int sqlLength = sql.length();

        if (index + 1 >= sqlLength || sql.charAt(index) != '\'') {
            return index * -1;
        }

        char currentChar = sql.charAt(++index);

        for (char invalidDelimiter : INVALID_ALTERNATE_QUOTE_DELIMITERS) {
            if (invalidDelimiter == currentChar) {
                return index * -1;
            }
        }

        for (String pair : ALTERNATE_QUOTE_DELIMITER_PAIRS) {
            if (currentChar == pair.charAt(0)) {
                currentChar = pair.charAt(1);
            }
        }

        for (++index; index < sqlLength; index++) {
            if (sql.charAt(index) == currentChar) {
                int next = index + 1;
                if (next >= sqlLength) {
                    return next * -1;
                } else if (sql.charAt(next) == '\'') {
                    return next + 1;
                }
            }
        }
        // string literal ends with unbalanced quotes
        return sqlLength * -1;
    }

    private int verifyQuotedIdentifier(String sql, int index) {
        index = sql.indexOf('"', index + 1);

        if (index == -1) {
            return sql.length() * -1;
        } else if (++index < sql.length() && isMultiPartIdentifier(sql, index)) {
            index++; // skip separator token
            index = verifyMultiPartIdentifier(sql, index);
        }

        return index;
    }

    private boolean isMultiPartIdentifier(String sql, int index) {
        char currentChar = sql.charAt(index);
        return currentChar == '.' || currentChar == '@';
    }

    private int verifyMultiPartIdentifier(String sql, int index) {
        if (index < sql.length()) {
            if (sql.charAt(index) == '*') {
                return index + 1;
            } else if (isQuotedIdentifier(sql, index)) {
                return verifyQuotedIdentifier(sql, index);
            } else if (isIdentifier(sql, index)) {
                return verifyIdentifier(sql, index);
            }
        }

        return index * -1;
    }

    private int verifyIdentifier(String sql, int index) {
        int sqlLength = sql.length();

        for (; index < sqlLength; index++) {
            char currentChar = sql.charAt(index);

            if (!Character.isLetterOrDigit(currentChar) &&
                    currentChar != '$' &&
                    currentChar != '_' &&
                    currentChar != '#') {
                if (isMultiPartIdentifier(sql, index)) {
                    index++; // skip separator token
                    index = verifyMultiPartIdentifier(sql, index);
                }
                return index;
            }
        }

        return sqlLength;
    }

    private int verifyNumericLiteral(String sql, int index) {

        char currentChar = sql.charAt(index);

        if (currentChar == '+' || currentChar == '-') {
            currentChar = sql.charAt(++index);
        }

        NumericStateVerifier.NumericState state =
            NumericStateVerifier.NumericState.FIRST_DIGIT;

        if (currentChar == '.') {
            state = NumericStateVerifier.NumericState.DECIMAL;
            currentChar = sql.charAt(++index);
        }

        if (!numericStateVerifier.isDigit(currentChar)) {
            return index * -1;
        }

        int i = index;
        int sqlLength = sql.length();

        for (; (i = skipDigits(sql, index, sqlLength)) < sqlLength; index = i + 1) {
            currentChar = sql.charAt(i);
            state = numericStateVerifier.verify(state, currentChar);

            if (state == NumericStateVerifier.NumericState.EXPONENT
                    && i + 1 < sqlLength) {
                currentChar = sql.charAt(++i);
                state = numericStateVerifier.verify(state, currentChar);
            }

            if (state == NumericStateVerifier.NumericState.EXPONENT_SIGN
                    && i + 1 < sqlLength) {
                currentChar = sql.charAt(++i);
                state = numericStateVerifier.verify(state, currentChar);
            }

            if (state.isEnd()) {
                break;
            }
        }

        if (!state.isComplete() && index < sqlLength) {
            currentChar = sql.charAt(index);
            state = numericStateVerifier.verify(state, currentChar);
        }

        return state.isValid() ? i : i * -1;
    }

    @Override
    protected OracleSQLToken getUnknownToken() {
        return OracleSQLToken.UNKNOWN_TOKEN;
    }

    @Override
    protected OracleSQLToken getLengthOneDelimiterToken() {
        return OracleSQLToken.SIMPLE_DELIMITER;
    }

    @Override
    public DatabaseVendor getDatabaseVendor() {
        return DatabaseVendor.ORACLE;
    }
}
