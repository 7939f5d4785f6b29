package valvirel.core.sql;

/** Token kinds of Microsoft SQL Server (Transact-SQL) queries, read by {@link TransactSQLSyntaxVerifier}. */
enum MSSQLToken implements Token {
    SINGLE_LINE_COMMENT(Kind.COMMENT),
    MULTI_LINE_COMMENT(Kind.COMMENT),
    NUMERIC_LITERAL(Kind.UNQUOTED),
    HEX_LITERAL(Kind.UNQUOTED),
    STRING_LITERAL(Kind.DELIMITED),
    SPECIAL_IDENTIFIER(Kind.DELIMITED),
    IDENTIFIER(Kind.UNQUOTED),
    MONEY(Kind.UNQUOTED),
    LENGTH_ONE_DELIMITER(Kind.DELIMITED),
    LENGTH_TWO_DELIMITER(Kind.DELIMITED),
    UNKNOWN_TOKEN(Kind.UNKNOWN);

    private final Kind kind;

    MSSQLToken(Kind kind) {
        this.kind = kind;
    }

    @Override
    public Kind getKind() {
        return kind;
    }
}
