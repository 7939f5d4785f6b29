package valvirel.core.sql;

/** Token kinds of PostgreSQL queries, read by {@link PostgresSyntaxVerifier}. */
enum PostgresSQLToken implements Token {
    SINGLE_LINE_COMMENT(Kind.COMMENT),
    MULTI_LINE_COMMENT(Kind.COMMENT),
    NUMERIC_LITERAL(Kind.UNQUOTED),
    DOLLAR_QUOTED_STRING_LITERAL(Kind.DELIMITED),
    SINGLE_QUOTED_STRING_LITERAL(Kind.DELIMITED),
    ESCAPED_STRING_LITERAL(Kind.DELIMITED),
    UNICODE_LITERAL(Kind.DELIMITED),
    HEX_LITERAL(Kind.DELIMITED),
    BITSTRING_LITERAL(Kind.DELIMITED),
    QUOTED_IDENTIFIER(Kind.DELIMITED),
    IDENTIFIER(Kind.UNQUOTED),
    COMPOUND_DELIMITER(Kind.DELIMITED),
    LENGTH_ONE_DELIMITER(Kind.DELIMITED),
    UNKNOWN_TOKEN(Kind.UNKNOWN);

    private final Kind kind;

    PostgresSQLToken(Kind kind) {
        this.kind = kind;
    }

    @Override
    public Kind getKind() {
        return kind;
    }
}
