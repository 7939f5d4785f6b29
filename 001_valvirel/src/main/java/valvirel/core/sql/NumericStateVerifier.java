/*
 * Tracks the shape of a numeric literal one character at a time. The caller skips digit runs
 * itself and passes every other character to verify, which maps the current state and that
 * character to the next state. FIRST_DIGIT moves to DECIMAL on '.', either of them moves to
 * EXPONENT on 'e' or 'E', and an optional sign followed by a digit leads to LAST_DIGIT. Any other
 * character ends the number. Subclasses decide which characters are digits and which are suffixes.
 */
package valvirel.core.sql;

import valvirel.core.logging.BuiltInSelfTest;

abstract class NumericStateVerifier {
    public enum NumericState {
        // @formatter:off
        FIRST_DIGIT,
        DECIMAL,
        EXPONENT,
        EXPONENT_SIGN,
        LAST_DIGIT,
        SUFFIX,
        VALID_END,
        INVALID_END;

        public boolean isComplete() {
            // A number that stops in EXPONENT or EXPONENT_SIGN, such as "1e" or "1e+", still lacks
            // a digit and is incomplete.
            return this != EXPONENT && this != EXPONENT_SIGN;
        }

        public boolean isEnd() {
            return this == VALID_END || this == INVALID_END;
        }

        public boolean isValid() {
            // VALID_END, LAST_DIGIT and even FIRST_DIGIT all count as valid; only INVALID_END and
            // the two exponent states fail.
            return this != INVALID_END && isComplete();
        }
    }
    // @formatter:on

    final NumericState verify(NumericState currentState, char nextChar) {
        // @formatter:off
        switch (currentState) {
            case FIRST_DIGIT:
                return nextStateForFirstDigit(nextChar);
            case DECIMAL:
                return nextStateForDecimal(nextChar);
            case EXPONENT:
                return nextStateForExponent(nextChar);
            case EXPONENT_SIGN:
                return nextStateForExponentSign(nextChar);
            case LAST_DIGIT:
                return nextStateForLastDigit(nextChar);
            case SUFFIX:
                return nextStateForSuffix();
            case VALID_END:
                return nextStateForValidEnd();
            case INVALID_END:
                return nextStateForInvalidEnd();
        }
        BuiltInSelfTest.SQL.fail("Unknown numeric state " + currentState);
        return null;
        // @formatter:on
    }

    abstract NumericState nextStateForSuffix();

    abstract boolean isDigit(char c);

    abstract boolean isSuffix(char c);

    private NumericState nextStateForInvalidEnd() {
        return NumericState.INVALID_END;
    }

    private NumericState nextStateForValidEnd() {
        return NumericState.VALID_END;
    }

    private NumericState nextStateForLastDigit(char nextChar) {
        // Later exponent digits are skipped by the caller, so the character seen here already
        // follows the exponent and ends the number unless it is a suffix.
        if (isSuffix(nextChar)) {
            return NumericState.SUFFIX;
        }
        return NumericState.VALID_END;
    }

    private NumericState nextStateForExponentSign(char nextChar) {
        // A sign must be followed by a digit, so "1e+x" ends as INVALID_END.
        if (isDigit(nextChar)) {
            return NumericState.LAST_DIGIT;
        }
        return NumericState.INVALID_END;
    }

    private NumericState nextStateForExponent(char nextChar) {
        // optional exponent sign, can be + or -
        if (nextChar == '-' || nextChar == '+') {
            return NumericState.EXPONENT_SIGN;
        }
        // or a digit
        if (isDigit(nextChar)) {
            return NumericState.LAST_DIGIT;
        }
        // anything else is invalid
        return NumericState.INVALID_END;
    }

    /**
     * A second '.' falls to VALID_END here, so "1.2.3" ends right before the second dot.
     */
    private NumericState nextStateForDecimal(char nextChar) {
        // end decimal value and start exponent
        if (nextChar == 'e' || nextChar == 'E') {
            return NumericState.EXPONENT;
        }
        // end value with suffix
        if (isSuffix(nextChar)) {
            return NumericState.SUFFIX;
        }
        // start exponent is optional
        return NumericState.VALID_END;
    }

    /**
     * After the integer digits, '.', an exponent marker or a suffix continues the number; anything
     * else ends it validly, so "12," ends before the comma.
     */
    private NumericState nextStateForFirstDigit(char nextChar) {
        if (nextChar == '.') {
            return NumericState.DECIMAL;
        }
        if (nextChar == 'e' || nextChar == 'E') {
            return NumericState.EXPONENT;
        }
        if (isSuffix(nextChar)) {
            return NumericState.SUFFIX;
        }
        return NumericState.VALID_END;
    }
}
