package valvirel.core.sql;

/**
 * A kind of lexical token that a {@link SQLSyntaxVerifier} recognises in a query. Each vendor's verifier has its own
 * token kinds; the verification only needs to know which lexical class a kind belongs to.
 */
public interface Token {

    /** The lexical classes the verification tells apart. */
    enum Kind {
        /** No token starts at the position. */
        UNKNOWN,
        /** A single-line or multi-line comment. */
        COMMENT,
        /** A token with no closing quote or delimiter of its own (a name, a number): adjacent characters may join it. */
        UNQUOTED,
        /** A token closed by its own quote or delimiter, and the operators and punctuation. */
        DELIMITED
    }

    Kind getKind();

    default boolean isUnknownToken() {
        return getKind() == Kind.UNKNOWN;
    }

    default boolean isComment() {
        return getKind() == Kind.COMMENT;
    }

    default boolean isUnquotedTokenType() {
        return getKind() == Kind.UNQUOTED;
    }
}
