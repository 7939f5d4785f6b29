package valvirel.core.sql;

/**
 * Gives the JDBC hooks the SQL injection backend of the rules in force.
 */
public interface SQLIBackendProvider {

    /**
     * @return the backend of the SQL rules in force, or null if none are
     */
    SQLIBackend getSQLIBackend();
}
