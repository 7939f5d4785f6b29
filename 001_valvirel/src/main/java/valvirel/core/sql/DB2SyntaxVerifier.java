package valvirel.core.sql;

import java.util.Arrays;

import valvirel.core.tainting.TaintInformationService;

final class DB2SyntaxVerifier extends SQLSyntaxVerifier<DB2Token> {

    private static final String SINGLE_LINE_COMMENT_IDENTIFIER = "--";
    private static final String MULTILINE_COMMENT_OPEN_IDENTIFIER = "/*";
    private static final String MULTILINE_COMMENT_CLOSE_IDENTIFIER = "*/";
    private static final String HEX_LITERAL_IDENTIFIER = "X\'";
    private static final String UNICODE_LITERAL_IDENTIFIER = "U&\'";
    private static final String GSTRING_N_LITERAL_IDENTIFIER = "N\'";
    private static final String GSTRING_G_LITERAL_IDENTIFIER = "G\'";
    private static final String GSTRING_UNICODE_LITERAL_IDENTIFIER = "GX\'";
    private static final String UCS2_STRING_LITERAL_IDENTIFIER = "UX\'";

    private final static PrefixTree PREFIX_TREE;
    static {
        PREFIX_TREE = new PrefixTree();
        PREFIX_TREE.addAll(Arrays.asList(new String[] {
            "+", "-", "/", "*", "=", "<", ">", "<>", "<=", ">=", "^=", "^<", "^>", "!=", "!<", "!>", "\u00AC=", "\u00AC<", "\u00AC>",
            ";", "(", ")", "{", "}", ",", ".",
            "!", "\"", "&", "'", "|", "||", "%", "[", "]", "^", "_", "\\"
        }));
    }

    private final NumericStateVerifier numericStateVerifier = new NumericStateVerifier() {
        @Override
        protected NumericState nextStateForSuffix() {
            // We should never reach this case.
            throw new IllegalStateException("SUFFIX is not a valid state for DB2SyntaxVerifier");
        }
        @Override
        protected boolean isDigit(char aChar) {
            return DIGIT_CHECKER.matches(aChar);
        }
        @Override
        protected boolean isSuffix(char aChar) {
            return false;
        }
    };

    public DB2SyntaxVerifier(TaintInformationService taintInformationService) {
        super(taintInformationService);
    }

    @Override
    protected DB2Token identifyNextToken(String statement, int startPos) {
        if (isSingleLineComment(statement, startPos)) {
            return DB2Token.SINGLE_LINE_COMMENT;
        }
        if (isMultiLineComment(statement, startPos)) {
            return DB2Token.MULTI_LINE_COMMENT;
        }
        if (isNumericLiteral(statement, startPos)) {
            return DB2Token.NUMERIC_LITERAL;
        }
        if (isStringLiteral(statement, startPos)) {
            return DB2Token.STRING_LITERAL;
        }
        if (isUnicodeLiteral(statement, startPos)) {
            return DB2Token.UNICODE_LITERAL;
        }
        if (isHexadecimalLiteral(statement, startPos)) {
            return DB2Token.HEX_LITERAL;
        }
        if (isGStringListeral(statement, startPos)) {
            return DB2Token.GSTRING_LITERAL;
        }
        if (isUGStringListeral(statement, startPos)) {
            return DB2Token.UGSTRING_LITERAL;
        }
        if (isUCS2StringLiteral(statement, startPos)) {
            return DB2Token.UCS2STRING_LITERAL;
        }
        if (isQuotedIdentifier(statement, startPos)) {
            return DB2Token.QUOTED_IDENTIFIER;
        }
        if (isHostVariable(statement, startPos)) {
            return DB2Token.HOST_VARIABLE;
        }
        if (isIdentifier(statement, startPos)) {
            return DB2Token.IDENTIFIER;
        }
        switch (getDelimiterLength(statement, startPos)) {
        case 1:
            return DB2Token.LENGTH_ONE_DELIMITER;
        case 2:
            return DB2Token.LENGTH_TWO_DELIMITER;
        default:
            return DB2Token.UNKNOWN_TOKEN;
        }
    }

    @Override
    protected int verifyNextToken(DB2Token nextToken, String statement, int startPos) {
        switch (nextToken) {
        case LENGTH_ONE_DELIMITER:
            return startPos + 1;
        case LENGTH_TWO_DELIMITER:
            return startPos + 2;
        case SINGLE_LINE_COMMENT:
            return verifySingleLineComment(statement, startPos);
        case MULTI_LINE_COMMENT:
            return verifyMultiLineComment(statement, startPos);
        case STRING_LITERAL:
            return verifyStringLiteral(statement, startPos);
        case UNICODE_LITERAL:
            return verifyUnicodeLiteral(statement, startPos);
        case NUMERIC_LITERAL:
            return verifyNumericLiteral(statement, startPos);
        case IDENTIFIER:
            return verifyIdentifier(statement, startPos);
        case QUOTED_IDENTIFIER:
            return verifyQuotedIdentifier(statement, startPos);
        case HEX_LITERAL:
            return verifyHexadecimalLiteral(statement, startPos);
        case GSTRING_LITERAL:
            return verifyGStringlLiteral(statement, startPos);
        case UGSTRING_LITERAL:
            return verifyUGStringLiteral(statement, startPos);
        case UCS2STRING_LITERAL:
            return verifyUCS2StringLiteral(statement, startPos);
        case HOST_VARIABLE:
            return verifyHostVariable(statement, startPos);
        default:
            // We should never reach this case.
            return startPos * -1;
        }
    }

    @Override
    protected boolean isComment(DB2Token token, String statement, int startPos) {
        if (token == DB2Token.SINGLE_LINE_COMMENT) {
            return isSingleLineComment(statement, startPos);
        } else if (token == DB2Token.MULTI_LINE_COMMENT) {
            return isMultiLineComment(statement, startPos);
        } else {
            return false;
        }
    }

    private boolean isSingleLineComment(String statement, int pos) {
        return statement.startsWith(SINGLE_LINE_COMMENT_IDENTIFIER, pos);
    }

    private boolean isMultiLineComment(String statement, int pos) {
        return statement.startsWith(MULTILINE_COMMENT_OPEN_IDENTIFIER, pos);
    }

    private boolean isNumericLiteral(String statement, int pos) {
        char head = statement.charAt(pos);
        int totalLength = statement.length();
        boolean valid = true;

        if (head == '-' || head == '+') {
            valid = !isSingleLineComment(statement, pos) && (pos + 1 < totalLength);
            if (!valid) {
                return false;
            }
            head = statement.charAt(++pos);
        }
        if (head == '.') {
            valid = pos + 1 < totalLength;
            if (!valid) {
                return false;
            }
            head = statement.charAt(++pos);
        }
        return DIGIT_CHECKER.matches(head);
    }

    private boolean isStringLiteral(String statement, int pos) {
        return statement.charAt(pos) == '\'';
    }

    private boolean isHexadecimalLiteral(String statement, int pos) {
        return isPrefixedLiteral(statement, pos, HEX_LITERAL_IDENTIFIER);
    }

    private boolean isUnicodeLiteral(String statement, int pos) {
        return isPrefixedLiteral(statement, pos, UNICODE_LITERAL_IDENTIFIER);
    }

    private boolean isGStringListeral(String statement, int pos) {
        return isPrefixedLiteral(statement, pos, GSTRING_G_LITERAL_IDENTIFIER) || isPrefixedLiteral(statement, pos, GSTRING_N_LITERAL_IDENTIFIER);
    }

    private boolean isUGStringListeral(String statement, int pos) {
        return isPrefixedLiteral(statement, pos, GSTRING_UNICODE_LITERAL_IDENTIFIER);
    }

    private boolean isUCS2StringLiteral(String statement, int pos) {
        return isPrefixedLiteral(statement, pos, UCS2_STRING_LITERAL_IDENTIFIER);
    }

    private boolean isPrefixedLiteral(String statement, int pos, String identifier) {
        int distantPos = pos + (identifier.length() - 1);
        if (distantPos >= statement.length()) {
            return false;
        }
        return statement.startsWith(identifier, pos);
    }

    private static boolean isQuotedIdentifier(String statement, int pos) {
        return statement.charAt(pos) == '"';
    }

    private boolean isHostVariable(String statement, int pos) {
        if (pos + 1 >= statement.length()) {
            return false;
        }
        return statement.startsWith(":", pos);
    }

    private boolean isIdentifier(String statement, int pos) {
        char ch = statement.charAt(pos);
        return LETTER_OR_DIGIT_CHECKER.matches(ch);
    }

    private int getDelimiterLength(String statement, int pos) {
        return PREFIX_TREE.getLongestPrefixLength(statement, pos);
    }

    private int verifySingleLineComment(String statement, int pos) {
        int len = statement.length();
        int prevPos = pos;
        char curr;
        char next;

        prevPos++;
        while (prevPos < len) {
            curr = statement.charAt(prevPos);
            if (curr == '\n') {
                return prevPos + 1;

            } else if (curr == '\r') {
                if (++prevPos < len) {
                    next = statement.charAt(prevPos);
                    if (next == '\n') {
                        // This case is \r\n
                        prevPos++;
                    }
                }
                return prevPos;
            }
            prevPos++;
        }
        return len;
    }

    private int verifyMultiLineComment(String statement, int pos) {
        pos = statement.indexOf(MULTILINE_COMMENT_CLOSE_IDENTIFIER, pos + MULTILINE_COMMENT_OPEN_IDENTIFIER.length());
        if (pos >= 0) {
            return pos + MULTILINE_COMMENT_CLOSE_IDENTIFIER.length();
        }
        return pos;
    }

    private int verifyStringLiteral(String statement, int pos) {
        int len = statement.length();
        // Pass the starting quote and start searching from after that.
        return verifyString(statement, pos + 1, len);
    }

    private int verifyUnicodeLiteral(String statement, int pos) {
        return verifyPrefixedStringLiteral(statement, pos, UNICODE_LITERAL_IDENTIFIER);
    }

    private int verifyHexadecimalLiteral(String statement, int pos) {
        return verifyPrefixedStringLiteral(statement, pos, HEX_LITERAL_IDENTIFIER);
    }

    private int verifyUGStringLiteral(String statement, int pos) {
        return verifyPrefixedStringLiteral(statement, pos, GSTRING_UNICODE_LITERAL_IDENTIFIER);
    }

    private int verifyGStringlLiteral(String statement, int pos) {
        return verifyPrefixedStringLiteral(statement, pos, GSTRING_G_LITERAL_IDENTIFIER);
    }

    private int verifyUCS2StringLiteral(String statement, int pos) {
        return verifyPrefixedStringLiteral(statement, pos, UCS2_STRING_LITERAL_IDENTIFIER);
    }

    private int verifyPrefixedStringLiteral(String statement, int pos, String identifier) {
        int len = statement.length();
        // Pass the prefix, including its starting quote, and start searching from after that.
        return verifyString(statement, pos + identifier.length(), len);
    }

    private int verifyString(String statement, int pos, int len) {
        char ch;

        while (pos < len) {
            ch = statement.charAt(pos);
            if (ch == '\'') {
                pos++;
                if (pos >= len) {
                    return pos;
                }
                if (statement.charAt(pos) != '\'') {
                    return pos;
                }
                // Escaped. Keep going.
            }
            pos++;
        }
        return len * -1;
    }

    private int verifyHostVariable(String statement, int pos) {
        int len = statement.length();
        // Skip the leading colon when verifying.
        pos += 1;
        char ch;
        while (pos < len) {
            ch = statement.charAt(pos);
            if (ch != '$' && ch != '_' && !LETTER_OR_DIGIT_CHECKER.matches(ch)) {
                break;
            }
            pos++;
        }
        return pos;
    }

    private int verifyQuotedIdentifier(String statement, int pos) {
        char quote = statement.charAt(pos);
        char ch;
        int len = statement.length();

        // Skip the leading double quote when verifying.
        pos++;

        while (pos < len) {
            ch = statement.charAt(pos);
            // Any character except NUL is allowed inside a quoted identifier.
            if (!(ch >= '\u0001' && ch <= '\uffff')) {
                return len * -1;
            }
            if (ch == '"' && quote == '"') {
                pos++;
                if (pos >= len) {
                    return pos;
                }
                if (isMultiPartIdentifier(statement, pos)) {
                    return verifyMultiPartIdentifier(statement, pos + 1);
                }
                return pos;
            }
            pos++;
        }
        return len * -1;
    }

    private int verifyIdentifier(String statement, int pos) {
        char ch;
        boolean valid;
        int len = statement.length();

        // Assuming we've already made sure we're starting with a letter.
        pos++;
        while (pos < len) {
            ch = statement.charAt(pos);
            valid = ch == '$' || ch == '_' || LETTER_OR_DIGIT_CHECKER.matches(ch);
            if (!valid) {
                valid = ch >= 0x80 && ch <= 0xFFFF;
            }
            if (!valid) {
                if (isMultiPartIdentifier(statement, pos)) {
                    return verifyMultiPartIdentifier(statement, pos + 1);
                }
                return pos;
            }
            pos++;
        }
        return len;
    }

    private boolean isMultiPartIdentifier(String statement, int pos) {
        if (pos < statement.length()) {
            char ch = statement.charAt(pos);
            return ch == '.';
        }
        return false;
    }

    private int verifyMultiPartIdentifier(String statement, int pos) {
        if (pos >= statement.length()) {
            return pos * -1;
        }
        if (isQuotedIdentifier(statement, pos)) {
            return verifyQuotedIdentifier(statement, pos);
        }
        if (isIdentifier(statement, pos)) {
            return verifyIdentifier(statement, pos);
        }
        if (statement.charAt(pos) == '*') {
            return pos + 1;
        }
        // We should never reach this case.
        return pos * -1;
    }

    private int verifyNumericLiteral(String statement, int pos) {
        char ch;
        int len = statement.length();
        int currPos = pos;
        NumericStateVerifier.NumericState state = NumericStateVerifier.NumericState.FIRST_DIGIT;
        ch = statement.charAt(currPos);
        if (ch == '+' || ch == '-') {
            currPos++;
            ch = statement.charAt(currPos);
        }
        if (ch == '.') {
            state = NumericStateVerifier.NumericState.DECIMAL;
            currPos++;
            ch = statement.charAt(currPos);
        }
        if (!numericStateVerifier.isDigit(ch)) {
            // We should never reach this case.
            return currPos * -1;
        }
        int nextPos = currPos;
        while ((nextPos = skipDigits(statement, nextPos, len)) < len) {
            state = numericStateVerifier.verify(state, statement.charAt(nextPos));
            if (state == NumericStateVerifier.NumericState.EXPONENT && nextPos + 1 < len) {
                // Peek at the next character in case of a sign.
                state = numericStateVerifier.verify(state, statement.charAt(++nextPos));
            }
            if (state == NumericStateVerifier.NumericState.EXPONENT_SIGN && nextPos + 1 < len) {
                state = numericStateVerifier.verify(state, statement.charAt(++nextPos));
            }
            if (state.isEnd()) {
                break;
            }
            currPos = ++nextPos;
        }

        // If we just consumed all the digits, we might need to move
        // to the next state.
        if (!state.isComplete() && currPos < len) {
            state = numericStateVerifier.verify(state, statement.charAt(currPos));
        }
        return state.isValid() ? nextPos : nextPos * -1;
    }

    @Override
    protected DB2Token getUnknownToken() {
        return DB2Token.UNKNOWN_TOKEN;
    }

    @Override
    protected DB2Token getLengthOneDelimiterToken() {
        return DB2Token.LENGTH_ONE_DELIMITER;
    }

    @Override
    public DatabaseVendor getDatabaseVendor() {
        return DatabaseVendor.DB2;
    }
}
