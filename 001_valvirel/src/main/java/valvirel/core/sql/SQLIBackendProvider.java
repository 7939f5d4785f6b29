package valvirel.core.sql;

/** Gives the SQL injection backend of the rules in force, or null when no {@code sql} rule is applied. */
public interface SQLIBackendProvider {

    SQLIBackend getSQLIBackend();
}
