/*
 * Scans a MySQL statement one token at a time by implementing the hooks of SQLSyntaxVerifier.
 * identifyNextToken classifies the token at a position by trying recognizers in a fixed order.
 * verifyNextToken then runs the matching verify method, which returns the offset just past the
 * token or a negative value when the token is malformed. Two mode flags fixed at construction
 * change the lexing rules for strings and quotes. Numbers are checked with a NumericStateVerifier
 * state machine that has no suffixes, and operators and punctuation are matched against one shared
 * prefix tree.
 */
package valvirel.core.sql;

import java.util.Arrays;

import valvirel.core.tainting.TaintInformationService;

final class MySQLSyntaxVerifier extends SQLSyntaxVerifier<MySQLToken> {
    private static final char ESCAPE_CHAR = '\\';
    private static final char[] ESCAPE_SEQ = new char[] {'0', '\'', '"', 'b', 'n', 'r', 't', 'Z', '\\',
                                                         '%', '_'};
    /**
     * When true, a backslash inside a string literal is an ordinary character, so \' can no longer
     * hide a closing quote.
     */
    private final boolean noBackslashEscapeMode;
    /**
     * When true, double quotes delimit identifiers (see isQuotedIdentifier) and are no longer
     * accepted as string quotes.
     */
    private final boolean ansiQuotesMode;
    /**
     * Filled once in the static block with every operator and punctuation delimiter, from one to
     * three characters long.
     */
    private static final PrefixTree PREFIX_TREE = new PrefixTree();

    static {
        // Several entries share prefixes, such as <, <= and <=>, which is why the lookup asks for
        // the longest prefix rather than the first one.
        PREFIX_TREE.addAll(Arrays.asList("||", "&&", "!",
                                  "<=>", "=", ">=", ">", "<=", "<", "<>", "!=",
                                  "|", "&", "<<", ">>",
                                  "+", "-", "*", "/", "%", "^", "~",
                                  "(", ")", "{", "}", ",", ";"));
    }

    /**
     * The number state machine has no suffix characters: isSuffix is always false, so SUFFIX is
     * never entered and nextStateForSuffix only throws if it somehow were.
     */
    private final NumericStateVerifier numericStateVerifier = new NumericStateVerifier() {
        protected NumericState nextStateForSuffix() {
            throw new IllegalStateException("SUFFIX is not a valid state for MySQLSyntaxVerifier");
        }

        protected boolean isDigit(char c) {
            return SQLSyntaxVerifier.DIGIT_CHECKER.matches(c);
        }

        protected boolean isSuffix(char c) {
            return false;
        }
    };

    private final DatabaseVendor vendor;

    MySQLSyntaxVerifier(boolean noBackslashEscapeMode, boolean ansiQuotesMode,
                        DatabaseVendor vendor, TaintInformationService taintInformationService)
    {
        super(taintInformationService);
        this.noBackslashEscapeMode = noBackslashEscapeMode;
        this.ansiQuotesMode = ansiQuotesMode;
        this.vendor = vendor;
    }

    /**
     * The order of checks settles ambiguous starts. Comments are tested first. String literals
     * come before identifiers because N'..' and _charset'..' begin with identifier characters.
     * Numbers and quoted identifiers come before plain identifiers because '.' also starts an
     * identifier (".5", ".`t`"). Whatever remains is looked up as a delimiter.
     */
    protected MySQLToken identifyNextToken(String sqlString, int position) {
        if (isSingleLineComment(sqlString, position)) {
            return MySQLToken.SINGLE_LINE_COMMENT;
        }
        if (isMultiLineComment(sqlString, position)) {
            return MySQLToken.MULTI_LINE_COMMENT;
        }
        if (isNumericLiteral(sqlString, position)) {
            return MySQLToken.NUMERIC_LITERAL;
        }
        if (isHexadecimalLiteral(sqlString, position)) {
            return MySQLToken.HEX_LITERAL;
        }
        if (isBitLiteral(sqlString, position)) {
            return MySQLToken.BIT_LITERAL;
        }
        if (isStringLiteral(sqlString, position)) {
            return MySQLToken.STRING_LITERAL;
        }
        if (isQuotedIdentifier(sqlString, position)) {
            return MySQLToken.QUOTED_IDENTIFIER;
        }
        if (isUserDefinedVariable(sqlString, position)) {
            return MySQLToken.USER_DEFINED_VARIABLE;
        }
        if (isIdentifier(sqlString, position)) {
            return MySQLToken.IDENTIFIER;
        }

        // No matching entry gives length 0 and UNKNOWN_TOKEN; "<=>" is the only three-character
        // entry.
        switch (getDelimiterLength(sqlString, position)) {
            case 1:
                return MySQLToken.LENGTH_ONE_DELIMITER;
            case 2:
                return MySQLToken.LENGTH_TWO_DELIMITER;
            case 3:
                return MySQLToken.LENGTH_THREE_DELIMITER;
            default:
                return MySQLToken.UNKNOWN_TOKEN;
        }
    }

    @Override
    protected int verifyNextToken(MySQLToken token, String sqlString, int position) {
        switch (token) {
            case LENGTH_ONE_DELIMITER:
                return position + 1;
            case LENGTH_TWO_DELIMITER:
                return position + 2;
            case LENGTH_THREE_DELIMITER:
                return position + 3;
            case SINGLE_LINE_COMMENT:
                return verifySingleLineComment(sqlString, position);
            case MULTI_LINE_COMMENT:
                return verifyMultiLineComment(sqlString, position);
            case STRING_LITERAL:
                return verifyStringLiteral(sqlString, position);
            case NUMERIC_LITERAL:
                return verifyNumericLiteral(sqlString, position);
            case IDENTIFIER:
                return verifyIdentifier(sqlString, position);
            case QUOTED_IDENTIFIER:
                return verifyQuotedIdentifier(sqlString, position);
            case HEX_LITERAL:
                return verifyHexadecimalLiteral(sqlString, position);
            case BIT_LITERAL:
                return verifyBitLiteral(sqlString, position);
            case USER_DEFINED_VARIABLE:
                return verifyUserDefinedVariable(sqlString, position);
        }
        // UNKNOWN_TOKEN lands here and is reported as an error at its own offset.
        return position * -1;
    }

    static int getDelimiterLength(String sqlString, int position) {
        return PREFIX_TREE.getLongestPrefixLength(sqlString, position);
    }

    boolean isStringLiteral(String sqlString, int position) {
        // Looks past an optional N or _charset introducer, so N'abc' and _utf8'abc' count as
        // strings, while N followed by a non-quote does not.
        char nextChar = sqlString.charAt(firstCharacterPositionAfterCharSet(sqlString, position));
        // Parsed as quote == '\'' || (quote == '"' && !ansiQuotesMode): single quotes always start
        // strings, double quotes only outside ANSI mode.
        return (nextChar == '\'') || (nextChar == '"') && !ansiQuotesMode;
    }

    /**
     * Returns the offset of the opening quote after a character set introducer, or position
     * unchanged. For n/N it returns position + 1 and leaves the quote test to the caller. For '_'
     * it scans name characters up to a quote, so "_utf8'x'" yields 5. If a non-name character or
     * the end of the string comes first, position is returned and the text lexes as an identifier.
     */
    private int firstCharacterPositionAfterCharSet(String sqlString, int position) {
        char current = sqlString.charAt(position);
        if (((current == 'n') || (current == 'N')) && position + 1 < sqlString.length()) {
            return ++position;
        } else if (current == '_') {
            int candidateEndOfCharSetName = position;
            while ((candidateEndOfCharSetName < sqlString.length())) {
                char nextChar = sqlString.charAt(candidateEndOfCharSetName);
                if ((nextChar == '_') || LETTER_OR_DIGIT_CHECKER.matches(nextChar)) {
                    candidateEndOfCharSetName++;
                } else if ((nextChar == '\'') || (nextChar == '"' && !ansiQuotesMode)) {
                    return candidateEndOfCharSetName;
                } else {
                    // not a valid charset name, so treat it as a normal identifier
                    return position;
                }
            }
        }

        return position;
    }

    boolean isQuotedIdentifier(String sqlString, int position) {
        char first = sqlString.charAt(position);
        // A leading '.' is skipped so that the later part of a dotted name such as .`col` is
        // recognised as quoted.
        if (first == '.') {
            first = sqlString.charAt(position + 1);
        }
        return first == '`' || (first == '"' && ansiQuotesMode);
    }

    /**
     * Only the first character is tested, and '.' counts as a start, which is why the numeric and
     * quoted-identifier checks run earlier.
     */
    static boolean isIdentifier(String sqlString, int position) {
        char leading = sqlString.charAt(position);
        return (leading == '.') || (leading == '$') || (leading == '_') ||
               LETTER_OR_DIGIT_CHECKER.matches(leading) ||
               isIdentifierUnicodeCharacter(leading);
    }

    /**
     * Every char from U+0080 upward is accepted, so any non-ASCII character may appear in an
     * unquoted identifier.
     */
    static boolean isIdentifierUnicodeCharacter(char leading) {
        return leading >= '\u0080' && leading <= '\uFFFF';
    }

    /**
     * Accepts an optional sign and an optional '.' before a required digit: "-5", "+.5" and ".5"
     * match, while "-- ", a trailing lone sign or a trailing "." do not. A '-' directly before a
     * digit is therefore read as part of the number.
     */
    static boolean isNumericLiteral(String sqlString, int position) {
        char leading = sqlString.charAt(position);
        int length = sqlString.length();
        if ((leading == '-') || (leading == '+')) {
            if (isSingleLineComment(sqlString, position) || (position + 1 >= length)) {
                return false;
            }
            position++;
            leading = sqlString.charAt(position);
        }
        if (leading == '.') {
            if (position + 1 >= length) {
                return false;
            }
            position++;
            leading = sqlString.charAt(position);
        }
        return DIGIT_CHECKER.matches(leading);
    }

    /**
     * Re-tests the start condition for the two comment tokens; any other token yields false.
     */
    protected boolean isComment(MySQLToken token, String sqlString, int position) {
        if (token == MySQLToken.SINGLE_LINE_COMMENT) {
            return isSingleLineComment(sqlString, position);
        } else if (token == MySQLToken.MULTI_LINE_COMMENT) {
            return isMultiLineComment(sqlString, position);
        }
        return false;
    }


    static boolean isSingleLineComment(String sqlString, int position) {
        // A "--" comment needs the following space: "--1" is not a comment and lexes as the
        // delimiter '-' followed by the number -1.
        return sqlString.charAt(position) == '#' || sqlString.startsWith("-- ", position);
    }


    static boolean isMultiLineComment(String sqlString, int position) {
        return sqlString.startsWith("/*", position);
    }


    protected MySQLToken getUnknownToken() {
        return MySQLToken.UNKNOWN_TOKEN;
    }


    protected MySQLToken getLengthOneDelimiterToken() {
        return MySQLToken.LENGTH_ONE_DELIMITER;
    }


    /**
     * Consumes through the first newline, including it, or to the end of the string; the scan
     * starts one past the opening '#' or '-'.
     */
    static int verifySingleLineComment(String sqlString, int position) {
        int length = sqlString.length();
        for (int i = position + 1; i < length; i++) {
            if (sqlString.charAt(i) == '\n') {
                return i + 1;
            }
        }
        return length;
    }


    static int verifyMultiLineComment(String sqlString, int position) {
        int endCommentIndex = sqlString.indexOf("*/", position + 2);

        if (endCommentIndex >= 0) {
            return endCommentIndex + 2;
        }
        return endCommentIndex;
    }


    /**
     * Walks from the opening quote to its match. A backslash (unless noBackslashEscapeMode) causes
     * the next character to be stepped over whatever it is. After a closing quote, whitespace is
     * skipped and, if the same quote follows, scanning continues, so both a doubled quote
     * ('it''s') and adjacent literals ('a' 'b') form one token. Returns the offset after any
     * trailing whitespace, or -length if the string never closes.
     */
    int verifyStringLiteral(String sqlString, int position) {
        int length = sqlString.length();
        position = firstCharacterPositionAfterCharSet(sqlString, position);
        char quote = sqlString.charAt(position++);
        char backslash = ESCAPE_CHAR;

        while (position < length) {
            char c = sqlString.charAt(position);

            if (!noBackslashEscapeMode && c == backslash) {
                position++;
                // A backslash as the last character leaves the string open.
                if (position == length) {
                    return length * -1;
                }

                for (char escapedCharacter : ESCAPE_SEQ) {
                    if (sqlString.charAt(position) == escapedCharacter) {
                        break;
                    }
                }
            } else if ((c == '\'' && quote == '\'') || (c == '"' && quote == '"' && !ansiQuotesMode)) {
                position++;
                if (position == length) {
                    return length;
                }

                position = skipWhitespace(sqlString, position, length);

                // In 'it''s' the quote at 3 moves position to 4; the quote there matches, so the
                // bottom increment steps over it and the scan goes on to return 7.
                if (position == length || sqlString.charAt(position) != quote) {
                    return position;
                }
            }
            position++;
        }
        return length * -1;
    }


    /**
     * A doubled quote inside is an escaped quote (`a``b`). A NUL character or a missing close is
     * an error. A '.' right after the close continues a multi-part name, so `db`.`t`, `db`.t and
     * `t`.* each form one token.
     */
    int verifyQuotedIdentifier(String sqlString, int position) {
        if (sqlString.charAt(position) == '.') {
            position++;
        }
        char quote = sqlString.charAt(position);
        int length = sqlString.length();
        position++;

        while (position < length) {
            char c = sqlString.charAt(position);
            if (c == 0) {
                return length * -1;
            }
            if ((c == '`' && quote == '`') || (c == '"' && quote == '"' && ansiQuotesMode)) {
                position++;
                // The closing quote is the last character, so the identifier ends exactly at
                // length.
                if (position >= length) {
                    return position;
                }
                char c2 = sqlString.charAt(position);
                if ((c2 == '`' && quote == '`') || (c2 == '"' && quote == '"' && ansiQuotesMode)) {
                    position++;
                    continue;
                }

                if (isMultiPartIdentifier(sqlString, position)) {
                    return verifyMultiPartIdentifier(sqlString, ++position);
                }
                return position;
            }
            position++;
        }
        return length * -1;
    }


    static boolean isMultiPartIdentifier(String sqlString, int position) {
        if (position < sqlString.length()) {
            return sqlString.charAt(position) == '.';
        }
        return false;
    }


    /**
     * position is just after the '.'. The next part may be quoted, unquoted or '*', and each part
     * is verified through recursion, so a.b.c chains through verifyIdentifier and this method. A
     * trailing '.' or any other character is an error at that offset.
     */
    private int verifyMultiPartIdentifier(String sqlString, int position) {
        if (position >= sqlString.length()) {
            return position * -1;
        }
        if (isQuotedIdentifier(sqlString, position)) {
            return verifyQuotedIdentifier(sqlString, position);
        }
        if (isIdentifier(sqlString, position)) {
            return verifyIdentifier(sqlString, position);
        }
        if (sqlString.charAt(position) == '*') {
            return position + 1;
        }
        return position * -1;
    }


    /**
     * The first character was already accepted by isIdentifier and is skipped unchecked. For
     * "db.tbl x" the scan stops at the '.' at 2, the second part runs from 3 and the result is 6.
     */
    int verifyIdentifier(String sqlString, int position) {
        int length = sqlString.length();
        position++;

        while (position < length) {
            char c = sqlString.charAt(position);
            if (c == '$' || c == '_' || LETTER_OR_DIGIT_CHECKER.matches(c) || isIdentifierUnicodeCharacter(c)) {
                position++;
            } else {
                if (isMultiPartIdentifier(sqlString, position)) {
                    return verifyMultiPartIdentifier(sqlString, ++position);
                }
                return position;
            }
        }
        return position;
    }


    /**
     * Runs of digits are skipped with skipDigits, and only the character after each run is passed
     * to the state machine. Tracing "1.5e-3": digits stop at '.' (DECIMAL), then at 'e'
     * (EXPONENT), '-' gives EXPONENT_SIGN, '3' gives LAST_DIGIT, and the last run reaches length,
     * so 6 is returned. For "1e" the state stays EXPONENT and -2 is returned.
     */
    int verifyNumericLiteral(String sqlString, int position) {
        int positionMarker;
        char current = sqlString.charAt(positionMarker = position);
        if ((current == '+') || (current == '-')) {
            current = sqlString.charAt(++positionMarker);
        }

        NumericStateVerifier.NumericState state = NumericStateVerifier.NumericState.FIRST_DIGIT;
        // A leading '.' starts directly in DECIMAL, so in ".5.1" the second '.' ends the number.
        if (current == '.') {
            state = NumericStateVerifier.NumericState.DECIMAL;
            current = sqlString.charAt(++positionMarker);
        }

        if (!numericStateVerifier.isDigit(current)) {
            return positionMarker * -1;
        }

        int length = sqlString.length();

        while ((position = skipDigits(sqlString, positionMarker, length)) < length) {
            state = numericStateVerifier.verify(state, sqlString.charAt(position));
            // The exponent's sign and first digit are consumed here so that the next skipDigits
            // run covers the remaining exponent digits; the bounds test stops a trailing "1e" from
            // reading past the string.
            if (state == NumericStateVerifier.NumericState.EXPONENT && position + 1 < length) {
                position++;
                state = numericStateVerifier.verify(state, sqlString.charAt(position));
            }
            if (state == NumericStateVerifier.NumericState.EXPONENT_SIGN && position + 1 < length) {
                position++;
                state = numericStateVerifier.verify(state, sqlString.charAt(position));
            }

            // position is now the first character outside the number, such as the space in "12 ",
            // which gives 2.
            if (state.isEnd()) {
                break;
            }

            positionMarker = position + 1;
        }

        // A state still waiting for an exponent digit gets one more character to decide whether
        // the number is valid.
        if (!state.isComplete() && positionMarker < length) {
            state = numericStateVerifier.verify(state, sqlString.charAt(positionMarker));
        }

        return state.isValid() ? position : position * -1;
    }


    static boolean isHexadecimalLiteral(String sqlString, int position) {
        // Recognises the X'..', x'..' and 0x.. forms; at least two characters must remain.
        if (position + 1 >= sqlString.length()) {
            return false;
        }

        return sqlString.startsWith("X'", position) || sqlString.startsWith("x'", position) ||
               sqlString.startsWith("0x", position);
    }


    static int verifyHexadecimalLiteral(String sqlString, int position) {
        return verifySingleQuotedOrUnquotedLiteralUsingChecker(sqlString, position, HEX_CHECKER);
    }


    static boolean isBitLiteral(String sqlString, int position) {
        // Recognises the b'..' and 0b.. forms; at least two characters must remain.
        if (position + 1 >= sqlString.length()) {
            return false;
        }

        return sqlString.startsWith("b'", position) || sqlString.startsWith("0b", position);
    }


    static int verifyBitLiteral(String sqlString, int position) {
        return verifySingleQuotedOrUnquotedLiteralUsingChecker(sqlString, position, BINARY_CHECKER);
    }

    /**
     * Skips the two-character prefix, then takes the characters charChecker accepts. The quoted
     * form must close with a quote right after them: "x'1F'" returns 5 and "x'1G'" returns -3. The
     * unquoted form ends at the first other character: "0x1F," returns 4.
     */
    private static int verifySingleQuotedOrUnquotedLiteralUsingChecker(String sqlString, int position,
                                                                       CharChecker charChecker) {
        int positionMarker = position + 2;
        boolean expectClosingQuote = sqlString.charAt(position + 1) == '\'';

        while (positionMarker < sqlString.length()) {
            char c = sqlString.charAt(positionMarker);

            if (charChecker.matches(c)) {
                positionMarker++;
                continue;
            }

            if (c == '\'' && expectClosingQuote) {
                return positionMarker + 1;
            }

            return expectClosingQuote ? positionMarker * -1 : positionMarker;
        }

        return expectClosingQuote ? positionMarker * -1 : positionMarker;
    }


    static boolean isUserDefinedVariable(String sqlString, int position) {
        // A lone '@' at the end, or one followed by any other character, is not treated as a
        // variable.
        if ((position + 1 >= sqlString.length()) || (sqlString.charAt(position) != '@')) {
            return false;
        }

        int next = position + 1;
        char nextChar = sqlString.charAt(next);
        return isUserDefinedQuotedIdentifier(sqlString, next) || nextChar == '$' || nextChar == '_' ||
               nextChar == '.' || LETTER_OR_DIGIT_CHECKER.matches(nextChar);
    }

    private static boolean isUserDefinedQuotedIdentifier(String sqlString, int position) {
        char c = sqlString.charAt(position);
        return (c == '\'') || (c == '`') || (c == '"');
    }

    static int verifyUserDefinedVariable(String sqlString, int position) {
        int length = sqlString.length();
        int end = position + 1;
        if (isUserDefinedQuotedIdentifier(sqlString, end)) {
            int closingQuote = sqlString.indexOf(sqlString.charAt(end), end + 1);
            return closingQuote < 0 ? length * -1 : closingQuote + 1;
        }

        while (end < length) {
            char c = sqlString.charAt(end);
            if ((c == '$') || (c == '_') || (c == '.') || LETTER_OR_DIGIT_CHECKER.matches(c)) {
                end++;
            } else {
                break;
            }
        }
        return end;
    }

    public DatabaseVendor getDatabaseVendor() {
        return vendor;
    }
}
