package valvirel.core.sql;

/** Token kinds of DB2 queries, read by {@link DB2SyntaxVerifier}. */
enum DB2Token implements Token {
    SINGLE_LINE_COMMENT(Kind.COMMENT),
    MULTI_LINE_COMMENT(Kind.COMMENT),
    NUMERIC_LITERAL(Kind.UNQUOTED),
    STRING_LITERAL(Kind.DELIMITED),
    UNICODE_LITERAL(Kind.DELIMITED),
    HEX_LITERAL(Kind.DELIMITED),
    GSTRING_LITERAL(Kind.DELIMITED),
    UGSTRING_LITERAL(Kind.DELIMITED),
    UCS2STRING_LITERAL(Kind.DELIMITED),
    QUOTED_IDENTIFIER(Kind.DELIMITED),
    HOST_VARIABLE(Kind.UNQUOTED),
    IDENTIFIER(Kind.UNQUOTED),
    LENGTH_ONE_DELIMITER(Kind.DELIMITED),
    LENGTH_TWO_DELIMITER(Kind.DELIMITED),
    UNKNOWN_TOKEN(Kind.UNKNOWN);

    private final Kind kind;

    DB2Token(Kind kind) {
        this.kind = kind;
    }

    @Override
    public Kind getKind() {
        return kind;
    }
}
