package valvirel.core.sql;

/** Token kinds of Oracle SQL queries, read by {@link OracleSQLSyntaxVerifier}. */
enum OracleSQLToken implements Token {
    SINGLE_LINE_COMMENT(Kind.COMMENT),
    MULTI_LINE_COMMENT(Kind.COMMENT),
    NUMERIC_LITERAL(Kind.UNQUOTED),
    STRING_LITERAL(Kind.DELIMITED),
    QUOTED_IDENTIFIER(Kind.DELIMITED),
    IDENTIFIER(Kind.UNQUOTED),
    COMPOUND_DELIMITER(Kind.DELIMITED),
    SIMPLE_DELIMITER(Kind.DELIMITED),
    UNKNOWN_TOKEN(Kind.UNKNOWN);

    private final Kind kind;

    OracleSQLToken(Kind kind) {
        this.kind = kind;
    }

    @Override
    public Kind getKind() {
        return kind;
    }
}
