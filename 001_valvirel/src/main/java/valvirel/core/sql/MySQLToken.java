package valvirel.core.sql;

/** Token kinds of MySQL and MariaDB queries, read by {@link MySQLSyntaxVerifier}. */
enum MySQLToken implements Token {
    SINGLE_LINE_COMMENT(Kind.COMMENT),
    MULTI_LINE_COMMENT(Kind.COMMENT),
    NUMERIC_LITERAL(Kind.UNQUOTED),
    HEX_LITERAL(Kind.UNQUOTED),
    BIT_LITERAL(Kind.UNQUOTED),
    STRING_LITERAL(Kind.DELIMITED),
    QUOTED_IDENTIFIER(Kind.DELIMITED),
    USER_DEFINED_VARIABLE(Kind.UNQUOTED),
    IDENTIFIER(Kind.UNQUOTED),
    LENGTH_ONE_DELIMITER(Kind.DELIMITED),
    LENGTH_TWO_DELIMITER(Kind.DELIMITED),
    LENGTH_THREE_DELIMITER(Kind.DELIMITED),
    UNKNOWN_TOKEN(Kind.UNKNOWN);

    private final Kind kind;

    MySQLToken(Kind kind) {
        this.kind = kind;
    }

    @Override
    public Kind getKind() {
        return kind;
    }
}
