package valvirel.core.sql;

/**
 * The JDBC call a query is executed or prepared through; prepared and callable statements may also hold the JDBC
 * parameter markers ({@code ?}, and the <code>{</code> <code>}</code> escape of callable statements).
 */
enum QueryType {
    STATEMENT,
    PREPARED_STATEMENT,
    CALLABLE_STATEMENT
}
