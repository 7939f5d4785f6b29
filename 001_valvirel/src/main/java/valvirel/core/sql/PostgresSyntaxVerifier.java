/*
 * Tokenizes a PostgreSQL statement for the base verifier. identifyNextToken classifies the token
 * that starts at an index, and verifyNextToken then scans that token and returns the index just
 * past it, or the negated index where scanning failed. The is* predicates only peek at a prefix,
 * while the verify* scanners assume their predicate already held and read past it without checking
 * it again. String literals, quoted identifiers and Unicode forms all reuse the single-quote
 * scanner, which takes its quote character from the opening position. Numeric literals go through
 * one shared NumericStateVerifier instance.
 */
package valvirel.core.sql;

import valvirel.core.tainting.TaintInformationService;

final class PostgresSyntaxVerifier extends SQLSyntaxVerifier<PostgresSQLToken> {

    /**
     * Characters that can make up an operator or punctuation token; any other character ends a
     * delimiter run.
     */
    private static final char[] DELIMITER_CHARS = {
            '~', '!', '@', '#', '%', '^', '&', '|', '`', '?', '+', '-', '*', '/', '<', '>', '=', '(', ')', '[', ']',
            '{', '}', ',', ':', ';'
    };
    /**
     * When any of these appears in a delimiter run, a trailing '+' or '-' stays part of the run;
     * otherwise the trailing sign is split off so it can begin the next token, such as a signed
     * number.
     */
    private static final char[] ALLOWED_DELIMITER_CHARS_WITH_ENDING_PLUS_MINUS = {
            '~', '!', '@', '#', '%', '^', '&', '|', '`', '?'
    };

    /**
     * Digits come from DIGIT_CHECKER and no character counts as a suffix, so the SUFFIX state is
     * not expected; reaching it throws.
     */
    private final NumericStateVerifier numericStateVerifier = new NumericStateVerifier() {

        @Override
        protected NumericState nextStateForSuffix() {
            throw new IllegalStateException("SUFFIX is not a valid state");
        }

        @Override
        protected boolean isDigit(final char ch) {
            return DIGIT_CHECKER.matches(ch);
        }

        @Override
        protected boolean isSuffix(final char ch) {
            return false;
        }
    };

    public PostgresSyntaxVerifier(final TaintInformationService taintInformationService) {
        super(taintInformationService);
    }

    /**
     * Receives a token already identified at index and checks the two-character opener again, so
     * only a comment token whose marker is actually at index counts.
     */
    @Override
    protected boolean isComment(final PostgresSQLToken token, final String str, final int index) {
        final boolean comment;

        if (token == PostgresSQLToken.SINGLE_LINE_COMMENT) {
            comment = isSingleLineComment(str, index);
        } else if (token == PostgresSQLToken.MULTI_LINE_COMMENT) {
            comment = isMultiLineComment(str, index);
        } else {
            comment = false;
        }

        return comment;
    }

    @Override
    protected PostgresSQLToken getUnknownToken() {
        return PostgresSQLToken.UNKNOWN_TOKEN;
    }

    /**
     * The order settles ambiguous starts. Comments are tested before numbers, so "--" is a comment
     * while "-5" is a signed literal. Dollar quotes are tested before identifiers, so "$tag$"
     * opens a string while a lone "$x" falls through to identifier. The E, U&, X and B prefixes
     * are tested before plain identifiers.
     */
    @Override
    protected PostgresSQLToken identifyNextToken(final String str, final int index) {
        final PostgresSQLToken token;

        if (isSingleLineComment(str, index)) {
            token = PostgresSQLToken.SINGLE_LINE_COMMENT;

        } else if (isMultiLineComment(str, index)) {
            token = PostgresSQLToken.MULTI_LINE_COMMENT;

        } else if (isNumericLiteral(str, index)) {
            token = PostgresSQLToken.NUMERIC_LITERAL;

        } else if (isDollarQuotedStringLiteral(str, index)) {
            token = PostgresSQLToken.DOLLAR_QUOTED_STRING_LITERAL;

        } else if (isSingleQuotedStringLiteral(str, index)) {
            token = PostgresSQLToken.SINGLE_QUOTED_STRING_LITERAL;

        } else if (isEscapedStringLiteral(str, index)) {
            token = PostgresSQLToken.ESCAPED_STRING_LITERAL;

        } else if (isUnicodeLiteral(str, index)) {
            token = PostgresSQLToken.UNICODE_LITERAL;

        } else if (isHexadecimalLiteral(str, index)) {
            token = PostgresSQLToken.HEX_LITERAL;

        } else if (isBitStringLiteral(str, index)) {
            token = PostgresSQLToken.BITSTRING_LITERAL;

        } else if (isQuotedIdentifier(str, index)) {
            token = PostgresSQLToken.QUOTED_IDENTIFIER;

        } else if (isIdentifier(str, index)) {
            token = PostgresSQLToken.IDENTIFIER;

        } else if (containsDelimiterFromRange(str, index, DELIMITER_CHARS)) {
            // A delimiter character becomes compound only when isCompoundDelimiter accepts the run
            // that starts there; otherwise exactly one character is consumed.
            if (isCompoundDelimiter(str, index)) {
                token = PostgresSQLToken.COMPOUND_DELIMITER;
            } else {
                token = PostgresSQLToken.LENGTH_ONE_DELIMITER;
            }

        } else {
            token = PostgresSQLToken.UNKNOWN_TOKEN;
        }

        return token;
    }

    /**
     * Looks at no more than three consecutive delimiter characters. Three of them make a compound;
     * so do two, if one comes from the allowed set or the second is not '+' or '-'. "<=" and "!-"
     * qualify, but "*-" does not, so "*-5" yields "*" and then a signed number.
     */
    private static boolean isCompoundDelimiter(final String str, final int index) {
        boolean isCompound = false;

        int length;
        boolean containsOneOfFirstAllowedChars = false;
        for (length = 0; length < 3 && index + length < str.length(); ++length) {
            if (containsDelimiterFromRange(str, index + length, ALLOWED_DELIMITER_CHARS_WITH_ENDING_PLUS_MINUS)) {
                containsOneOfFirstAllowedChars = true;
            } else if (!containsDelimiterFromRange(str, index + length, DELIMITER_CHARS)) {
                break;
            }
        }

        // length is at least 1 here because callers only reach this point when the character at
        // index is a delimiter, so index + length - 1 is the last counted character.
        final char lastIncludedCharacter = str.charAt(Math.min(index + length - 1, str.length()));

        if (length > 2 || (length == 2 && (containsOneOfFirstAllowedChars
                || (lastIncludedCharacter != '+' && lastIncludedCharacter != '-')))) {
            isCompound = true;
        }

        return isCompound;
    }

    private static boolean containsDelimiterFromRange(final String str, final int index, final char[] delimiters) {
        for (char delimiter: delimiters) {
            if (str.charAt(index) == delimiter) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike isCompoundDelimiter, this consumes the whole delimiter run. For "<=-5" the run stops
     * at '5'; no allowed-set character was seen and the run ends in '-', so the index of '-' is
     * returned and "-5" is left for the next token. A run that reaches the end of str is kept
     * whole.
     */
    private static int verifyCompoundDelimiter(final String str, int index) {
        boolean containsOneOfFirstAllowedChars = false;
        for (; index < str.length(); ++index) {
            if (containsDelimiterFromRange(str, index, ALLOWED_DELIMITER_CHARS_WITH_ENDING_PLUS_MINUS)) {
                containsOneOfFirstAllowedChars = true;
            } else if (!containsDelimiterFromRange(str, index, DELIMITER_CHARS)) {
                final boolean endsWithPlusMinus = (str.charAt(index - 1) == '+') || (str.charAt(index - 1) == '-');
                return !containsOneOfFirstAllowedChars && endsWithPlusMinus ? index - 1 : index;
            }
        }

        return str.length();
    }

    /**
     * Dispatches to the scanner for each token kind; UNKNOWN_TOKEN and any unlisted kind return
     * the negated index, the same failure signal every scanner uses.
     */
    @Override
    protected int verifyNextToken(final PostgresSQLToken token, final String str, final int index) {
        final int newIndex;
        switch (token) {
            case LENGTH_ONE_DELIMITER:
                newIndex =  index + 1;
                break;
            case COMPOUND_DELIMITER:
                newIndex =  verifyCompoundDelimiter(str, index);
                break;
            case SINGLE_LINE_COMMENT:
                newIndex =  verifySingleLineComment(str, index);
                break;
            case MULTI_LINE_COMMENT:
                newIndex =  verifyMultiLineComment(str, index);
                break;
            case DOLLAR_QUOTED_STRING_LITERAL:
                newIndex =  verifyDollarQuotedStringLiteral(str, index);
                break;
            case SINGLE_QUOTED_STRING_LITERAL:
                newIndex =  verifySingleQuotedStringLiteral(str, index);
                break;
            case ESCAPED_STRING_LITERAL:
                newIndex =  verifyEscapedStringLiteral(str, index);
                break;
            case UNICODE_LITERAL:
                newIndex =  verifyUnicodeLiteral(str, index);
                break;
            case HEX_LITERAL:
                newIndex =  verifyHexadecimalLiteral(str, index);
                break;
            case BITSTRING_LITERAL:
                newIndex =  verifyBitStringLiteral(str, index);
                break;
            case NUMERIC_LITERAL:
                newIndex =  verifyNumericLiteral(str, index);
                break;
            case IDENTIFIER:
                newIndex =  verifyIdentifier(str, index);
                break;
            case QUOTED_IDENTIFIER:
                newIndex =  verifyQuotedIdentifier(str, index);
                break;
            default:
                newIndex = index * -1;
                break;
        }

        return newIndex;
    }

    private static boolean isSingleLineComment(final String str, final int index) {
        return str.regionMatches(index, "--", 0, 2);
    }

    private static boolean isMultiLineComment(final String str, final int index) {
        return str.regionMatches(index, "/*", 0, 2);
    }

    /**
     * Skips the "--" and stops just after the first line break, consuming "\r\n" as one break;
     * with no line break the comment runs to the end of str.
     */
    private static int verifySingleLineComment(final String str, final int index) {
        final int strLength = str.length();
        int newIndex = index + 2;
        while (newIndex < strLength) {
            final int skippedIndex = skipLineTerminatingSequence(str, newIndex);

            if (skippedIndex != newIndex) {
                newIndex = skippedIndex;
                break;
            }

            ++newIndex;
        }
        newIndex = newIndex < strLength ? newIndex : strLength;

        return newIndex;
    }

    private static int skipLineTerminatingSequence(final String str, final int index) {
        int newIndex = index;

        final char ch = str.charAt(index);
        if (ch == '\n') {
            ++newIndex;
        } else if (ch == '\r') {
            ++newIndex;
            if (newIndex < str.length() && str.charAt(newIndex) == '\n') {
                ++newIndex;
            }
        }

        return newIndex;
    }

    /**
     * Multi-line comments do not nest, i.e. <code>/* /* &#42;/ &#42;/</code> is verified as
     * <code>/* /* &#42;/</code>.
     */
    private static int verifyMultiLineComment(final String str, final int index) {
        // An unterminated comment consumes the rest of str instead of failing.
        final int comEndIndex = str.indexOf("*/", index + 2);

        return comEndIndex >= 0 ? comEndIndex + 2 : str.length();
    }

    /**
     * Accepts an optional sign, then an optional '.', then requires a digit. "+.5" and "7"
     * qualify; "-" at the end, "-x" and a '.' followed by a non-digit do not.
     */
    private static boolean isNumericLiteral(final String str, final int index) {
        boolean numeric = false;

        char ch = str.charAt(index);
        if (ch == '.' || Character.isDigit(ch) || ch == '-' || ch == '+') {
            final int strLength = str.length();
            int currentIndex = index;

            if (ch == '-' || ch == '+') {
                ++currentIndex;
                if (currentIndex < strLength) {
                    ch = str.charAt(currentIndex);
                } else {
                    return false;
                }
            }

            if (ch == '.') {
                ++currentIndex;
                if (currentIndex < strLength) {
                    ch = str.charAt(currentIndex);
                } else {
                    return false;
                }
            }

            numeric = Character.isDigit(ch);
        }

        return numeric;
    }

    /**
     * Relies on isNumericLiteral having held, so the characters read after a sign or '.' exist.
     * Runs of digits are passed over by skipDigits, and each character after a run drives the
     * state machine. A leading '.' starts in DECIMAL instead of FIRST_DIGIT.
     */
    private int verifyNumericLiteral(final String str, final int index) {
        int currentIndex = index;

        char ch = str.charAt(currentIndex);
        if (ch == '+' || ch == '-') {
            ++currentIndex;
            ch = str.charAt(currentIndex);
        }

        NumericStateVerifier.NumericState currentState = NumericStateVerifier.NumericState.FIRST_DIGIT;
        if (ch == '.') {
            currentState = NumericStateVerifier.NumericState.DECIMAL;
            ++currentIndex;
            ch = str.charAt(currentIndex);
        }

        if (!numericStateVerifier.isDigit(ch)) {
            return currentIndex * -1;
        }

        final int strLength = str.length();
        int newIndex = -1;

        while ((newIndex = skipDigits(str, currentIndex, strLength)) < strLength) {
            currentState = numericStateVerifier.verify(currentState, str.charAt(newIndex));

            // Feeds the character right after the exponent marker to the state machine at once,
            // even when it is a digit, which skipDigits would otherwise pass over without
            // verifying.
            if (currentState == NumericStateVerifier.NumericState.EXPONENT && (newIndex + 1) < strLength) {
                ++newIndex;
                currentState = numericStateVerifier.verify(currentState, str.charAt(newIndex));
            }

            if (currentState.isEnd()) {
                break;
            } else {
                currentIndex = newIndex + 1;
            }
        }

        // When the state is still incomplete, the character at currentIndex is also fed in before
        // isValid decides between newIndex and its negation.
        if (!currentState.isComplete() && currentIndex < strLength) {
            currentState = numericStateVerifier.verify(currentState, str.charAt(currentIndex));
        }

        return currentState.isValid() ? newIndex : newIndex * -1;
    }

    private static boolean isSingleQuotedStringLiteral(final String str, final int index) {
        return str.charAt(index) == '\'';
    }

    /**
     * The quote character is taken from index, so this also scans double-quoted identifiers. A
     * doubled quote is content: in 'it''s' the pair at 3 and 4 is passed over and the scan returns
     * 7, just after the final quote. An unterminated literal returns the negated length.
     */
    private static int verifySingleQuotedStringLiteral(final String str, final int index) {
        final int strLength = str.length();
        int newIndex = index;
        final char strStartCharacter = str.charAt(newIndex++);

        while (newIndex < strLength) {
            if (str.charAt(newIndex) == strStartCharacter) {
                ++newIndex;
                if (newIndex >= strLength || str.charAt(newIndex) != strStartCharacter) {
                    return newIndex;
                }
            }

            ++newIndex;
        }

        return strLength * -1;
    }

    /**
     * Requires '$', then a tag with no whitespace, then a second '$' somewhere later. "$tag$" and
     * "$$" qualify; "$1" at the end of str and "$a b$" do not.
     */
    private static boolean isDollarQuotedStringLiteral(final String str, final int index) {
        if (str.charAt(index) != '$') {
            return false;
        }

        int currentIndex = index + 1;
        while (currentIndex < str.length()) {
            final char ch = str.charAt(currentIndex);
            if (ch == '$') {
                break;
            } else if (WHITESPACE_CHECKER.matches(ch)) {
                return false;
            }

            ++currentIndex;
        }

        return currentIndex != str.length();
    }

    /**
     * Relies on isDollarQuotedStringLiteral, so a second '$' exists. tagLength counts the
     * characters between the two dollars, and a closing match must repeat the whole opening tag,
     * dollars included. For "$ab$x$ab$" the tag is "$ab$", the '$' at 5 starts a matching region,
     * and 9 is returned.
     */
    private static int verifyDollarQuotedStringLiteral(final String str, final int index) {
        final int tagStartIndex = index;
        final int tagEndIndex = str.indexOf('$', index + 1);

        final int tagLength = tagEndIndex - 1 - tagStartIndex;
        int currentIndex = tagEndIndex + 1;

        while (currentIndex < str.length()) {
            currentIndex = str.indexOf('$', currentIndex);
            if (currentIndex == -1) {
                break;
            } else if (tagLength == 0) {
                ++currentIndex;
                if (currentIndex < str.length() && str.charAt(currentIndex) == '$') {
                    return currentIndex + 1;
                }
            } else {
                final int potentialTagEndIndex = currentIndex + tagLength + 1;
                if (str.regionMatches(tagStartIndex, str, currentIndex, potentialTagEndIndex + 1 - currentIndex)) {
                    return potentialTagEndIndex + 1;
                }
                ++currentIndex;
            }
        }

        return str.length() * -1;
    }

    private static boolean isEscapedStringLiteral(final String str, final int index) {
        return str.startsWith("E'", index) || str.startsWith("e'", index);
    }

    /**
     * Scans from the quote after the E. If the quote it stopped on follows an odd run of
     * backslashes, that quote was escaped, and scanning resumes with it treated as a new opening
     * quote. For E'a\'b' the first scan returns 5; the single backslash at 3 triggers a rescan
     * from the quote at 4, which returns 7.
     */
    private static int verifyEscapedStringLiteral(final String str, final int index) {
        int newIndex = verifySingleQuotedStringLiteral(str, index + 1);
        if (newIndex >= 2 && newIndex < str.length()) {
            if (str.charAt(newIndex - 2) == '\\') {
                final int backslashCount = countSuccessiveBackslashes(str, newIndex - 2);

                if (backslashCount % 2 != 0) {
                    // closing quote is escaped by a backslash
                    newIndex = verifyEscapedStringLiteral(str, newIndex - 2);
                }
            }
        }

        return newIndex;
    }

    /**
     * Counts backslashes moving leftward from startIndex, stopping at the first other character or
     * at the start of str.
     */
    private static int countSuccessiveBackslashes(final String str, final int startIndex) {
        int count = 0;
        int currentIndex = startIndex;

        while (currentIndex >= 0 && str.charAt(currentIndex) == '\\') {
            ++count;
            --currentIndex;
        }

        return count;
    }

    private static boolean isUnicodeLiteral(final String str, final int index) {
        return str.startsWith("U&'", index) || str.startsWith("u&'", index);
    }

    /**
     * Skips "U&" so the scan starts at the quote; the plain single-quoted rules apply, doubled
     * quotes included.
     */
    private static int verifyUnicodeLiteral(final String str, final int index) {
        return verifySingleQuotedStringLiteral(str, index + 2);
    }

    private static boolean isHexadecimalLiteral(final String str, final int index) {
        return str.startsWith("X'", index) || str.startsWith("x'", index);
    }

    private static int verifyHexadecimalLiteral(final String str, final int index) {
        return verifyPrefixedStringLiteral(str, index, HEX_CHECKER);
    }

    private static boolean isBitStringLiteral(final String str, final int index) {
        return str.startsWith("B'", index) || str.startsWith("b'", index);
    }

    private static int verifyBitStringLiteral(final String str, final int index) {
        return verifyPrefixedStringLiteral(str, index, BINARY_CHECKER);
    }

    /**
     * Starts after the prefix letter and its quote. Line breaks are skipped, and each other
     * content character must pass charChecker. X'1F' returns 5, one past the closing quote. A
     * failing character returns its negated index, and a missing closing quote returns the negated
     * length.
     */
    private static int verifyPrefixedStringLiteral(final String str, final int index, final CharChecker charChecker) {
        int currentIndex = index + 2;

        while (currentIndex < str.length()) {
            char ch = str.charAt(currentIndex);

            if (ch != '\'') {
                currentIndex = skipLineTerminatingSequence(str, currentIndex);
                if (currentIndex >= str.length()) {
                    break;
                }
                ch = str.charAt(currentIndex);

                if (!charChecker.matches(ch)) {
                    return currentIndex * -1;
                }
            } else {
                break;
            }

            ++currentIndex;
        }

        return currentIndex < str.length() ? currentIndex + 1 : currentIndex * -1;
    }

    private static boolean isQuotedIdentifier(final String str, final int index) {
        return str.charAt(index) == '"';
    }

    /**
     * Plain identifiers start with a letter, '_' or '$', or with a "U&\"" prefix.
     */
    private static boolean isIdentifier(final String str, final int index) {
        final char chatAtIndex = str.charAt(index);
        return isUnicodeIdentifier(str, index) || Character.isLetter(chatAtIndex) || chatAtIndex == '_'
                || chatAtIndex == '$';
    }

    private static boolean isUnicodeIdentifier(final String str, final int index) {
        return str.startsWith("U&\"", index) || str.startsWith("u&\"", index);
    }

    private static boolean isMultiPartIdentifier(final String str, final int index) {
        return index < str.length() && str.charAt(index) == '.';
    }

    /**
     * Extends the identifier over '$', '_', letters, digits and any character at or above 128. A
     * "U&\"" at the start has its double-quoted part scanned with the single-quote rules. A '.'
     * ends the part and hands the rest to verifyMultiPartIdentifier: "t.col" returns 5, "t.*"
     * returns 3, and "t." fails with -2.
     */
    private static int verifyIdentifier(final String str, final int index) {
        final int strLength = str.length();
        int newIndex = index + 1;

        while (newIndex < strLength) {
            if (isUnicodeIdentifier(str, newIndex - 1)) {
                newIndex = verifySingleQuotedStringLiteral(str, newIndex + 1);
                if (newIndex < 0) {
                    return newIndex;
                }
            } else {
                final char ch = str.charAt(newIndex);

                final boolean validContinuingCharacter =
                        ch == '$' || ch == '_' || LETTER_OR_DIGIT_CHECKER.matches(ch);

                if (validContinuingCharacter || ch >= 128) {
                    ++newIndex;
                    continue;
                }
            }

            if (isMultiPartIdentifier(str, newIndex)) {
                return verifyMultiPartIdentifier(str, newIndex + 1);
            } else {
                return newIndex;
            }
        }

        return strLength;
    }

    /**
     * The part after a dot must be '*', a quoted identifier or a plain identifier; the last two
     * may chain further dotted parts. Anything else, or the end of input, returns the negated
     * index.
     */
    private static int verifyMultiPartIdentifier(final String str, final int index) {
        int newIndex = index;
        if (newIndex < str.length()) {
            if (str.charAt(newIndex) == '*') {
                return newIndex + 1;
            } else if (isQuotedIdentifier(str, newIndex)) {
                return verifyQuotedIdentifier(str, newIndex);
            } else if (isIdentifier(str, newIndex)) {
                return verifyIdentifier(str, newIndex);
            }
        }

        return newIndex * -1;
    }

    /**
     * Double quotes reuse the single-quote scanner, so a doubled quote is content, and an
     * unterminated identifier fails with the negated length. A dot right after the closing quote
     * continues with another part, as in "s"."t".
     */
    private static int verifyQuotedIdentifier(final String str, final int index) {
        int newIndex = verifySingleQuotedStringLiteral(str, index);
        if (newIndex < 0) {
            return str.length() * -1;
        }

        if (newIndex < str.length() && isMultiPartIdentifier(str, newIndex)) {
            newIndex = verifyMultiPartIdentifier(str, newIndex + 1);
        }

        return newIndex;
    }

    @Override
    protected PostgresSQLToken getLengthOneDelimiterToken() {
        return PostgresSQLToken.LENGTH_ONE_DELIMITER;
    }

    @Override
    public DatabaseVendor getDatabaseVendor() {
        return DatabaseVendor.POSTGRES;
    }

}
