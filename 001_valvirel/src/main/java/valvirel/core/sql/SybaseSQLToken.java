package valvirel.core.sql;

/** Token kinds of Sybase (Adaptive Server Enterprise) queries, read by {@link SybaseSyntaxVerifier}. */
enum SybaseSQLToken implements Token {
    SINGLE_LINE_COMMENT(Kind.COMMENT),
    MULTI_LINE_COMMENT(Kind.COMMENT),
    HEX_LITERAL(Kind.UNQUOTED),
    NUMERIC_LITERAL(Kind.UNQUOTED),
    STRING_LITERAL(Kind.DELIMITED),
    DELIMITED_IDENTIFIER(Kind.DELIMITED),
    IDENTIFIER(Kind.UNQUOTED),
    MONEY(Kind.UNQUOTED),
    LENGTH_ONE_DELIMITER(Kind.DELIMITED),
    LENGTH_TWO_DELIMITER(Kind.DELIMITED),
    UNKNOWN_TOKEN(Kind.UNKNOWN);

    private final Kind kind;

    SybaseSQLToken(Kind kind) {
        this.kind = kind;
    }

    @Override
    public Kind getKind() {
        return kind;
    }
}
