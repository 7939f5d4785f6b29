/*
 * Wraps JDBC-style calls made through the access helpers. SQL text that the tainter reports as
 * tainted is checked by the current backend before it reaches the driver. Strings and objects read
 * back from the database pass through the tainter before they are returned. Statement and prepare
 * methods run a taint test, a backend lookup and, except in addBatch, a thread event; if any step
 * comes up empty the driver is called directly. Prepare methods store tainted SQL against the new
 * statement, which the parameterless executions later pass to the backend when they fail.
 */
package valvirel.core.sql;

import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.access.SqlCallableStatementAccess;
import valvirel.core.access.SqlClobAccess;
import valvirel.core.access.SqlConnectionAccess;
import valvirel.core.access.SqlDataSourceAccess;
import valvirel.core.access.SqlDatabaseMetaDataAccess;
import valvirel.core.access.SqlNClobAccess;
import valvirel.core.access.SqlPreparedStatementAccess;
import valvirel.core.access.SqlResultSetAccess;
import valvirel.core.access.SqlStatementAccess;
import valvirel.core.access.SqlXmlAccess;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.cache.ThreadEventCache;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.tainting.TaintingService;

/**
 * Each wrapper returns what the underlying access call returns. The added work is one of three
 * things: a check before the call, an error-code report after a failed call, or tainting of the
 * value read.
 */
public class DefaultSQLTraps implements SQLTraps {
    /**
     * The only log message written here, the debug note when vendor detection fails, uses this
     * category.
     */
    private static final LogCategory LOG_CATEGORY = LogCategory.SQLI;

    /**
     * Decides whether incoming SQL is tainted and marks values read from the database; set once in
     * the constructor and shared by every call on this instance.
     */
    private final Tainter              TAINTER;
    /**
     * Per-instance event cache. Each checked call starts one event and ends it in a finally block.
     * A null from startEvent makes that call skip checking and run through the plain driver path.
     */
    private final ThreadEventCache     EVENTS = new ThreadEventCache();

    /**
     * The backend is fetched from the provider on every call and not kept here, so each call sees
     * whatever the provider returns at that moment. A null result turns checking off for that call
     * only.
     */
    private final SQLIBackendProvider  BACKEND;

    /**
     * Builds a tainter whose source is TaintSource.DATABASE from the service and factory, so
     * values tainted by the read methods below are attributed to the database.
     */
    public DefaultSQLTraps(SQLIBackendProvider sqliProvider, TaintingService service, TaintDataFactory factory) {
        this(sqliProvider, Tainter.make(service, TaintSource.DATABASE, factory));
    }

    /**
     * Takes a ready-made tainter whose taint source is whatever the caller built it with. Neither
     * argument is checked for null, so a null one only fails with a NullPointerException when it
     * is first used.
     */
    public DefaultSQLTraps(SQLIBackendProvider sqliProvider, Tainter tainter) {
        this.TAINTER = tainter;

        this.BACKEND = sqliProvider;
    }

    /**
     * Throws a NullPointerException with no message. It runs before the taint test, so a null
     * statement or connection fails even when the SQL is untainted and would otherwise go straight
     * to the driver.
     */
    private static void checkNull(Object o) {
        if (o == null) throw new NullPointerException();
    }

    /**
     * Vendor detection runs first, so the vendor is cached for this connection before
     * verifySyntaxMutation receives it. If verifySyntaxMutation throws, the exception propagates
     * to the wrapper and the driver call never happens.
     */
    private void verifyQueryAndApplyAction(SQLIBackend backend, QueryType queryType, String query, Object connection) throws Exception {
        checkDatabaseProductName(connection);
        backend.verifySyntaxMutation(queryType, query, connection);
    }

    /**
     * A plain statement call carries no connection argument, so the connection is fetched from the
     * statement and the query is labelled QueryType.STATEMENT. addBatch and all execute variants
     * on statements share this path.
     */
    private void verifyNonPreparedQueryAndApplyAction(SQLIBackend backend, String sql, Object statement) throws Exception {
        verifyQueryAndApplyAction(backend, QueryType.STATEMENT, sql, SqlStatementAccess.get().getConnection(statement));
    }

    /**
     * Overload with no URL: when the vendor turns out unknown, the URL that gets logged is read
     * from the connection metadata instead.
     */
    private void checkDatabaseProductName(Object connection) {
        checkDatabaseProductName(connection, null);
    }

    /**
     * Detection is skipped when there is no backend, when autodetection is off, or when
     * isDatabaseVendorKnown already reports a vendor for this connection. Example: a product name
     * that DatabaseVendor.fromProductName does not recognize yields null. That null is still
     * cached, then logged together with the URL.
     */
    @Override
    public void checkDatabaseProductName(Object connection, String url) {
        SQLIBackend backend = BACKEND.getSQLIBackend();
        if (backend == null) return;

        if (backend.isDatabaseVendorAutodetectionOn() && !backend.isDatabaseVendorKnown(connection)) {
            try {
                // Nothing is cached for a closed connection, so a later call with the same
                // connection repeats the known and closed checks.
                if (SqlConnectionAccess.get().isClosed(connection)) return;

                Object metaData = SqlConnectionAccess.get().getMetaData(connection);
                String dbProductName = SqlDatabaseMetaDataAccess.get().getDatabaseProductName(metaData);
                DatabaseVendor vendor = DatabaseVendor.fromProductName(dbProductName);

                // The vendor is cached before any logging, a null vendor included, so the cache
                // entry exists even if reading the URL for the log fails afterwards.
                backend.cacheDatabaseProductName(connection, vendor);

                // Log the vendor as unknown when the product name is not recognized
                if (vendor == null) {
                    // A caller-supplied URL is used when present. Within this class every call
                    // passes null, so the URL comes from getURL on the metadata.
                    backend.logUnknownDatabaseVendor(url != null ? url : SqlDatabaseMetaDataAccess.get().getURL(metaData), dbProductName);
                }
            } catch (Exception ex) {
                // Any failure is swallowed and only a fixed message is logged, without the
                // exception. This covers the closed check, the metadata reads, the vendor lookup
                // and the caching. Detection therefore never breaks the intercepted database call.
                VMLog.debug(LOG_CATEGORY, "Failure while retrieving database product name");
            }
        }
    }

    /**
     * Runs vendor detection on each connection the data source hands out, before the application
     * sees it. A detection failure is swallowed, while a failure to get the connection propagates
     * unchanged.
     */
    @Override
    public Object getConnection(Object dataSource) throws Exception {
        Object connection = SqlDataSourceAccess.get().getConnection(dataSource);
        checkDatabaseProductName(connection);
        return connection;
    }

    /**
     * Same as the no-argument version; the credentials go only to the data source and are not
     * passed to detection or logging.
     */
    @Override
    public Object getConnection(Object dataSource, String username, String password) throws Exception {
        Object connection = SqlDataSourceAccess.get().getConnection(dataSource, username, password);
        checkDatabaseProductName(connection);
        return connection;
    }

    /**
     * Checks tainted SQL at the moment it is added to a batch. No thread event is opened and no
     * error code is checked, since nothing executes here.
     */
    @Override
    public void addBatch(Object statement, String sql) throws Exception
    {
        checkNull(statement);

        SQLIBackend backend;
        // Because of short-circuit evaluation, the backend is not fetched when the taint test is
        // false.
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null) {
            // apply action
            verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
        }
        // Reached for tainted and untainted SQL alike. If verification above throws, the exception
        // propagates first and the SQL is never added to the batch.
        SqlStatementAccess.get().addBatch(statement, sql);
    }

    /**
     * Every Statement execute, executeQuery, executeUpdate and executeLargeUpdate overload below
     * follows this order: null check, taint test, backend lookup, event start, verification,
     * execution, error-code report on failure, event end. Example: SQL the tainter reports as
     * untainted goes straight to the last line. So does tainted SQL when no backend is available.
     */
    @Override
    public boolean execute(Object statement, String sql) throws Exception
    {
        checkNull(statement);

        SQLIBackend backend;
        ThreadEvent event;
        // The conditions run left to right, each only if the earlier ones held. No event is
        // started for untainted SQL or a missing backend, and an event started here is ended by
        // the finally below.
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            // The try opens right after the event starts, so verification errors and driver errors
            // both reach the finally that ends the event.
            try {
                // apply action
                verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
                try {
                    return SqlStatementAccess.get().execute(statement, sql);
                } catch (Exception e) {
                    // check the failed query against the SQL error code
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        // Only exceptions recognised as SQL exceptions are reported, together with
                        // the raw SQL text and the driver's error code; other exceptions skip the
                        // backend.
                        backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
                    }
                    // The original exception is rethrown after reporting. If
                    // verifyForInvalidSQLQuery itself throws, that exception propagates instead.
                    throw e;
                }
            } finally {
                // Ends the event on every exit path, including a normal return and a rethrown
                // exception.
                event.endEvent();
            }
        }

        // Plain path, used for untainted SQL, a missing backend or a null event. A failure here is
        // not reported to the backend.
        return SqlStatementAccess.get().execute(statement, sql);
    }

    @Override
    public boolean execute(Object statement, String sql, int autoGeneratedKeys) throws Exception
    {
        checkNull(statement);

        SQLIBackend backend;
        ThreadEvent event;
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            try {
                // apply action
                verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
                try {
                    return SqlStatementAccess.get().execute(statement, sql, autoGeneratedKeys);
                } catch (Exception e) {
                    // check the failed query against the SQL error code
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
                    }
                    throw e;
                }
            } finally {
                event.endEvent();
            }
        }

        return SqlStatementAccess.get().execute(statement, sql, autoGeneratedKeys);
    }

    /**
     * Column indexes are forwarded as given. A null or empty array reaches the driver untouched,
     * and only the SQL text is checked.
     */
    @Override
    public boolean execute(Object statement, String sql, int[] columnIndexes) throws Exception
    {
        checkNull(statement);

        SQLIBackend backend;
        ThreadEvent event;
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            try {
                // apply action
                verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
                try {
                    return SqlStatementAccess.get().execute(statement, sql, columnIndexes);
                } catch (Exception e) {
                    // check the failed query against the SQL error code
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
                    }
                    throw e;
                }
            } finally {
                event.endEvent();
            }
        }

        return SqlStatementAccess.get().execute(statement, sql, columnIndexes);
    }

    /**
     * Same checked flow with column names. Only sql is tested for taint, so the names themselves
     * play no part in deciding whether to check.
     */
    @Override
    public boolean execute(Object statement, String sql, String[] columnNames) throws Exception
    {
        checkNull(statement);

        SQLIBackend backend;
        ThreadEvent event;
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            try {
                // apply action
                verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
                try {
                    return SqlStatementAccess.get().execute(statement, sql, columnNames);
                } catch (Exception e) {
                    // check the failed query against the SQL error code
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
                    }
                    throw e;
                }
            } finally {
                event.endEvent();
            }
        }

        return SqlStatementAccess.get().execute(statement, sql, columnNames);
    }

    /**
     * Returns the driver's result set object as is; tainting happens later, one value at a time,
     * in the ResultSet getters below.
     */
    @Override
    public Object executeQuery(Object statement, String sql) throws Exception
    {
        checkNull(statement);

        SQLIBackend backend;
        ThreadEvent event;
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            try {
                // apply action
                verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
                try {
                    return SqlStatementAccess.get().executeQuery(statement, sql);
                } catch (Exception e) {
                    // check the failed query against the SQL error code
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
                    }
                    throw e;
                }
            } finally {
                event.endEvent();
            }
        }

        return SqlStatementAccess.get().executeQuery(statement, sql);
    }

    /**
     * Returns the driver's update count unchanged, after the same verification and failure
     * reporting as execute.
     */
    @Override
    public int executeUpdate(Object statement, String sql) throws Exception
    {
        checkNull(statement);

        SQLIBackend backend;
        ThreadEvent event;
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            try {
                // apply action
                verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
                try {
                    return SqlStatementAccess.get().executeUpdate(statement, sql);
                } catch (Exception e) {
                    // check the failed query against the SQL error code
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
                    }
                    throw e;
                }
            } finally {
                event.endEvent();
            }
        }

        return SqlStatementAccess.get().executeUpdate(statement, sql);
    }

    @Override
    public int executeUpdate(Object statement, String sql, int autoGeneratedKeys) throws Exception
    {
        checkNull(statement);

        SQLIBackend backend;
        ThreadEvent event;
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            try {
                // apply action
                verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
                try {
                    return SqlStatementAccess.get().executeUpdate(statement, sql, autoGeneratedKeys);
                } catch (Exception e) {
                    // check the failed query against the SQL error code
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
                    }
                    throw e;
                }
            } finally {
                event.endEvent();
            }
        }

        return SqlStatementAccess.get().executeUpdate(statement, sql, autoGeneratedKeys);
    }

    /**
     * Overload forwarding column indexes; only the SQL string decides whether checking happens.
     */
    @Override
    public int executeUpdate(Object statement, String sql, int[] columnIndexes) throws Exception
    {
        checkNull(statement);

        SQLIBackend backend;
        ThreadEvent event;
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            try {
                // apply action
                verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
                try {
                    return SqlStatementAccess.get().executeUpdate(statement, sql, columnIndexes);
                } catch (Exception e) {
                    // check the failed query against the SQL error code
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
                    }
                    throw e;
                }
            } finally {
                event.endEvent();
            }
        }

        return SqlStatementAccess.get().executeUpdate(statement, sql, columnIndexes);
    }

    /**
     * Overload forwarding column names; the checked path matches the other executeUpdate forms.
     */
    @Override
    public int executeUpdate(Object statement, String sql, String[] columnNames) throws Exception
    {
        checkNull(statement);

        SQLIBackend backend;
        ThreadEvent event;
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            try {
                // apply action
                verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
                try {
                    return SqlStatementAccess.get().executeUpdate(statement, sql, columnNames);
                } catch (Exception e) {
                    // check the failed query against the SQL error code
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
                    }
                    throw e;
                }
            } finally {
                event.endEvent();
            }
        }

        return SqlStatementAccess.get().executeUpdate(statement, sql, columnNames);
    }

    /**
     * Long-count variant of executeUpdate; the long comes straight from the driver with no range
     * handling here.
     */
    @Override
    public long executeLargeUpdate(Object statement, String sql) throws Exception
    {
        checkNull(statement);

        SQLIBackend backend;
        ThreadEvent event;
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            try {
                // apply action
                verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
                try {
                    return SqlStatementAccess.get().executeLargeUpdate(statement, sql);
                } catch (Exception e) {
                    // check the failed query against the SQL error code
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
                    }
                    throw e;
                }
            } finally {
                event.endEvent();
            }
        }

        return SqlStatementAccess.get().executeLargeUpdate(statement, sql);
    }

    @Override
    public long executeLargeUpdate(Object statement, String sql, int autoGeneratedKeys) throws Exception
    {
        checkNull(statement);

        SQLIBackend backend;
        ThreadEvent event;
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            try {
                // apply action
                verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
                try {
                    return SqlStatementAccess.get().executeLargeUpdate(statement, sql, autoGeneratedKeys);
                } catch (Exception e) {
                    // check the failed query against the SQL error code
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
                    }
                    throw e;
                }
            } finally {
                event.endEvent();
            }
        }

        return SqlStatementAccess.get().executeLargeUpdate(statement, sql, autoGeneratedKeys);
    }

    /**
     * Large-update form with column indexes; same verification, event handling and failure
     * reporting as above.
     */
    @Override
    public long executeLargeUpdate(Object statement, String sql, int[] columnIndexes) throws Exception
    {
        checkNull(statement);

        SQLIBackend backend;
        ThreadEvent event;
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            try {
                // apply action
                verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
                try {
                    return SqlStatementAccess.get().executeLargeUpdate(statement, sql, columnIndexes);
                } catch (Exception e) {
                    // check the failed query against the SQL error code
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
                    }
                    throw e;
                }
            } finally {
                event.endEvent();
            }
        }

        return SqlStatementAccess.get().executeLargeUpdate(statement, sql, columnIndexes);
    }

    /**
     * Large-update form with column names; same verification, event handling and failure reporting
     * as above.
     */
    @Override
    public long executeLargeUpdate(Object statement, String sql, String[] columnNames) throws Exception
    {
        checkNull(statement);

        SQLIBackend backend;
        ThreadEvent event;
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            try {
                // apply action
                verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
                try {
                    return SqlStatementAccess.get().executeLargeUpdate(statement, sql, columnNames);
                } catch (Exception e) {
                    // check the failed query against the SQL error code
                    if (SQLExceptionAccess.get().isInstanceOf(e)) {
                        backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
                    }
                    throw e;
                }
            } finally {
                event.endEvent();
            }
        }

        return SqlStatementAccess.get().executeLargeUpdate(statement, sql, columnNames);
    }

    /**
     * Prepared executions are not taint-tested here, because their SQL was checked when it was
     * prepared. Only after a failure is the backend fetched and given the error code along with
     * the statement object. That object is the one prepareStatement or prepareCall passed to
     * storeTaintedSQL. No thread event is opened on this path.
     */
    @Override
    public boolean execute(Object preparedStatement) throws Exception
    {
        checkNull(preparedStatement);

        try {
            return SqlPreparedStatementAccess.get().execute(preparedStatement);
        } catch (Exception e) {
            if (SQLExceptionAccess.get().isInstanceOf(e)) {
                // The backend is looked up only after a failure, so successful executions never
                // touch the provider.
                SQLIBackend backend = BACKEND.getSQLIBackend();
                // check the failed query against the SQL error code
                if (backend != null) backend.verifyForInvalidSQLQuery(SQLExceptionAccess.get().getErrorCode(e), preparedStatement);
            }

            throw e;
        }
    }

    /**
     * Same failure-only reporting as the prepared execute; the long count is returned from the
     * driver unchanged.
     */
    @Override
    public long executeLargeUpdate(Object preparedStatement) throws Exception
    {
        checkNull(preparedStatement);

        try {
            return SqlPreparedStatementAccess.get().executeLargeUpdate(preparedStatement);
        } catch (Exception e) {
            if (SQLExceptionAccess.get().isInstanceOf(e)) {
                SQLIBackend backend = BACKEND.getSQLIBackend();
                // check the failed query against the SQL error code
                if (backend != null) backend.verifyForInvalidSQLQuery(SQLExceptionAccess.get().getErrorCode(e), preparedStatement);
            }

            throw e;
        }
    }

    /**
     * Same failure-only reporting; the result set comes back untouched, and its values are tainted
     * as they are read.
     */
    @Override
    public Object executeQuery(Object preparedStatement) throws Exception
    {
        checkNull(preparedStatement);

        try {
            return SqlPreparedStatementAccess.get().executeQuery(preparedStatement);
        } catch (Exception e) {
            if (SQLExceptionAccess.get().isInstanceOf(e)) {
                SQLIBackend backend = BACKEND.getSQLIBackend();
                // check the failed query against the SQL error code
                if (backend != null) backend.verifyForInvalidSQLQuery(SQLExceptionAccess.get().getErrorCode(e), preparedStatement);
            }

            throw e;
        }
    }

    /**
     * Same failure-only reporting; the update count is returned unchanged.
     */
    @Override
    public int executeUpdate(Object preparedStatement) throws Exception
    {
        checkNull(preparedStatement);

        try {
            return SqlPreparedStatementAccess.get().executeUpdate(preparedStatement);
        } catch (Exception e) {
            if (SQLExceptionAccess.get().isInstanceOf(e)) {
                SQLIBackend backend = BACKEND.getSQLIBackend();
                // check the failed query against the SQL error code
                if (backend != null) backend.verifyForInvalidSQLQuery(SQLExceptionAccess.get().getErrorCode(e), preparedStatement);
            }

            throw e;
        }
    }

    /**
     * An output parameter read by name from a callable statement is returned through taintForce.
     * There is no null check on the statement here, and driver exceptions pass straight through.
     */
    @Override
    public String getNString(Object callableStatement, String parameterName) throws Exception
    {
        return TAINTER.taintForce(SqlCallableStatementAccess.get().getNString(callableStatement, parameterName));
    }

    /**
     * Index-based form; same taintForce treatment as the name-based getNString.
     */
    @Override
    public String getNString(Object callableStatement, int parameterIndex) throws Exception
    {
        return TAINTER.taintForce(SqlCallableStatementAccess.get().getNString(callableStatement, parameterIndex));
    }

    /**
     * Non-string outputs go through taint rather than taintForce; whatever taint returns is what
     * the caller receives.
     */
    @Override
    public Object CallableStatement_getObject(Object callableStatement, String parameterName) throws Exception
    {
        Object value = SqlCallableStatementAccess.get().getObject(callableStatement, parameterName);
        return TAINTER.taint(value);
    }

    @Override
    public Object CallableStatement_getObject(Object callableStatement, int parameterIndex) throws Exception
    {
        Object value = SqlCallableStatementAccess.get().getObject(callableStatement, parameterIndex);
        return TAINTER.taint(value);
    }

    /**
     * The map argument is passed to the driver as an untyped object, and only the resulting value
     * is tainted.
     */
    @Override
    public Object CallableStatement_getObject(Object callableStatement, String parameterName, Object map) throws Exception
    {
        Object value = SqlCallableStatementAccess.get().getObject(callableStatement, parameterName, map);
        return TAINTER.taint(value);
    }

    @Override
    public Object CallableStatement_getObject(Object callableStatement, int parameterIndex, Object map) throws Exception
    {
        Object value = SqlCallableStatementAccess.get().getObject(callableStatement, parameterIndex, map);
        return TAINTER.taint(value);
    }

    /**
     * The string read by name is returned through taintForce, the same as getNString.
     */
    @Override
    public String getString(Object callableStatement, String parameterName) throws Exception
    {
        String value = SqlCallableStatementAccess.get().getString(callableStatement, parameterName);
        return TAINTER.taintForce(value);
    }

    @Override
    public String getString(Object callableStatement, int parameterIndex) throws Exception
    {
        String value = SqlCallableStatementAccess.get().getString(callableStatement, parameterIndex);
        return TAINTER.taintForce(value);
    }

    /**
     * Tainted SQL for a callable is verified as QueryType.CALLABLE_STATEMENT against the given
     * connection. The driver prepares the statement only after verification returns.
     */
    @Override
    public Object prepareCall(Object connection, String sql) throws Exception
    {
        checkNull(connection);

        SQLIBackend backend;
        ThreadEvent event;
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            try {
                // apply action
                verifyQueryAndApplyAction(backend, QueryType.CALLABLE_STATEMENT, sql, connection);

                // storeTaintedSQL runs only when the driver's prepareCall succeeds, so a failing
                // prepare stores nothing. The event is still ended by the finally.
                Object callableStatement = SqlConnectionAccess.get().prepareCall(connection, sql);
                // Store tainted SQL query
                backend.storeTaintedSQL(callableStatement, sql);
                return callableStatement;
            } finally {
                event.endEvent();
            }
        }

        // For untainted SQL nothing is stored by this class, so a later failure of the statement
        // reaches the backend without any SQL stored here for it.
        return SqlConnectionAccess.get().prepareCall(connection, sql);
    }

    /**
     * Result-set type and concurrency are forwarded unchanged; verification sees only the SQL and
     * the connection.
     */
    @Override
    public Object prepareCall(Object connection, String sql, int resultSetType, int resultSetConcurrency) throws Exception
    {
        checkNull(connection);

        SQLIBackend backend;
        ThreadEvent event;
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            try {
                // apply action
                verifyQueryAndApplyAction(backend, QueryType.CALLABLE_STATEMENT, sql, connection);

                Object callableStatement = SqlConnectionAccess.get().prepareCall(connection, sql, resultSetType, resultSetConcurrency);
                // Store tainted SQL query
                backend.storeTaintedSQL(callableStatement, sql);
                return callableStatement;
            } finally {
                event.endEvent();
            }
        }

        return SqlConnectionAccess.get().prepareCall(connection, sql, resultSetType, resultSetConcurrency);
    }

    /**
     * Adds holdability to the forwarded options; the checked and plain paths otherwise match the
     * two-argument prepareCall.
     */
    @Override
    public Object prepareCall(Object connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws Exception
    {
        checkNull(connection);

        SQLIBackend backend;
        ThreadEvent event;
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            try {
                // apply action
                verifyQueryAndApplyAction(backend, QueryType.CALLABLE_STATEMENT, sql, connection);

                Object callableStatement = SqlConnectionAccess.get().prepareCall(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
                // Store tainted SQL query
                backend.storeTaintedSQL(callableStatement, sql);
                return callableStatement;
            } finally {
                event.endEvent();
            }
        }

        return SqlConnectionAccess.get().prepareCall(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    /**
     * Same flow as prepareCall, but labelled QueryType.PREPARED_STATEMENT. Placeholders are part
     * of the text given to the check. Parameter values are bound later and are not seen by these
     * methods.
     */
    @Override
    public Object prepareStatement(Object connection, String sql) throws Exception
    {
        checkNull(connection);

        SQLIBackend backend;
        ThreadEvent event;
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            try {
                // apply action
                verifyQueryAndApplyAction(backend, QueryType.PREPARED_STATEMENT, sql, connection);

                // The returned statement object becomes the handle the backend receives if a
                // parameterless execution of it later fails.
                Object preparedStatement = SqlConnectionAccess.get().prepareStatement(connection, sql);
                // Store tainted SQL query
                backend.storeTaintedSQL(preparedStatement, sql);
                return preparedStatement;
            } finally {
                event.endEvent();
            }
        }

        return SqlConnectionAccess.get().prepareStatement(connection, sql);
    }

    @Override
    public Object prepareStatement(Object connection, String sql, int autoGeneratedKeys) throws Exception
    {
        checkNull(connection);

        SQLIBackend backend;
        ThreadEvent event;
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            try {
                // apply action
                verifyQueryAndApplyAction(backend, QueryType.PREPARED_STATEMENT, sql, connection);

                Object preparedStatement = SqlConnectionAccess.get().prepareStatement(connection, sql, autoGeneratedKeys);
                // Store tainted SQL query
                backend.storeTaintedSQL(preparedStatement, sql);
                return preparedStatement;
            } finally {
                event.endEvent();
            }
        }

        return SqlConnectionAccess.get().prepareStatement(connection, sql, autoGeneratedKeys);
    }

    /**
     * Forwards column indexes; only the SQL text decides whether verification and storing happen.
     */
    @Override
    public Object prepareStatement(Object connection, String sql, int[] columnIndexes) throws Exception
    {
        checkNull(connection);

        SQLIBackend backend;
        ThreadEvent event;
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            try {
                // apply action
                verifyQueryAndApplyAction(backend, QueryType.PREPARED_STATEMENT, sql, connection);

                Object preparedStatement = SqlConnectionAccess.get().prepareStatement(connection, sql, columnIndexes);
                // Store tainted SQL query
                backend.storeTaintedSQL(preparedStatement, sql);
                return preparedStatement;
            } finally {
                event.endEvent();
            }
        }

        return SqlConnectionAccess.get().prepareStatement(connection, sql, columnIndexes);
    }

    /**
     * Forwards result-set type and concurrency unchanged alongside the same verify-then-store
     * sequence.
     */
    @Override
    public Object prepareStatement(Object connection, String sql, int resultSetType, int resultSetConcurrency) throws Exception
    {
        checkNull(connection);

        SQLIBackend backend;
        ThreadEvent event;
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            try {
                // apply action
                verifyQueryAndApplyAction(backend, QueryType.PREPARED_STATEMENT, sql, connection);

                Object preparedStatement = SqlConnectionAccess.get().prepareStatement(connection, sql, resultSetType, resultSetConcurrency);
                // Store tainted SQL query
                backend.storeTaintedSQL(preparedStatement, sql);
                return preparedStatement;
            } finally {
                event.endEvent();
            }
        }

        return SqlConnectionAccess.get().prepareStatement(connection, sql, resultSetType, resultSetConcurrency);
    }

    /**
     * Adds holdability to the forwarded options; storing still happens only after the driver
     * returns a statement.
     */
    @Override
    public Object prepareStatement(Object connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws Exception
    {
        checkNull(connection);

        SQLIBackend backend;
        ThreadEvent event;
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            try {
                // apply action
                verifyQueryAndApplyAction(backend, QueryType.PREPARED_STATEMENT, sql, connection);

                Object preparedStatement = SqlConnectionAccess.get().prepareStatement(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
                // Store tainted SQL query
                backend.storeTaintedSQL(preparedStatement, sql);
                return preparedStatement;
            } finally {
                event.endEvent();
            }
        }

        return SqlConnectionAccess.get().prepareStatement(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    /**
     * Forwards column names; tainted SQL is verified and stored exactly as in the other
     * prepareStatement forms.
     */
    @Override
    public Object prepareStatement(Object connection, String sql, String[] columnNames) throws Exception
    {
        checkNull(connection);

        SQLIBackend backend;
        ThreadEvent event;
        if (TAINTER.isStringTainted(sql)
                && (backend = BACKEND.getSQLIBackend()) != null
                && (event = EVENTS.startEvent()) != null) {
            try {
                // apply action
                verifyQueryAndApplyAction(backend, QueryType.PREPARED_STATEMENT, sql, connection);

                Object preparedStatement = SqlConnectionAccess.get().prepareStatement(connection, sql, columnNames);
                // Store tainted SQL query
                backend.storeTaintedSQL(preparedStatement, sql);
                return preparedStatement;
            } finally {
                event.endEvent();
            }
        }

        return SqlConnectionAccess.get().prepareStatement(connection, sql, columnNames);
    }

    /**
     * Column strings read from a result set are returned through taintForce, with the taint source
     * set by the constructor.
     */
    @Override
    public String ResultSet_getNString(Object resultSet, int columnIndex) throws Exception
    {
        return TAINTER.taintForce(SqlResultSetAccess.get().getNString(resultSet, columnIndex));
    }

    /**
     * Label-based form; same taintForce treatment as the index-based getNString.
     */
    @Override
    public String ResultSet_getNString(Object resultSet, String columnLabel) throws Exception
    {
        return TAINTER.taintForce(SqlResultSetAccess.get().getNString(resultSet, columnLabel));
    }

    /**
     * Returns the column string through taintForce; driver exceptions propagate without tainting
     * anything.
     */
    @Override
    public String ResultSet_getString(Object resultSet, int columnIndex) throws Exception
    {
        return TAINTER.taintForce(SqlResultSetAccess.get().getString(resultSet, columnIndex));
    }

    @Override
    public String ResultSet_getString(Object resultSet, String columnLabel) throws Exception
    {
        return TAINTER.taintForce(SqlResultSetAccess.get().getString(resultSet, columnLabel));
    }

    /**
     * Arrays are passed to taint as whole objects, like getObject, and are not taint-marked
     * element by element in this class.
     */
    @Override
    public Object ResultSet_getArray(Object resultSet, int columnIndex) throws Exception
    {
        Object array = SqlResultSetAccess.get().getArray(resultSet, columnIndex);
        return TAINTER.taint(array);
    }

    /**
     * Any column object goes through taint; the caller receives whatever taint returns.
     */
    @Override
    public Object ResultSet_getObject(Object resultSet, int columnIndex) throws Exception
    {
        Object object = SqlResultSetAccess.get().getObject(resultSet, columnIndex);
        return TAINTER.taint(object);
    }

    @Override
    public Object ResultSet_getArray(Object resultSet, String columnLabel) throws Exception
    {
        Object array = SqlResultSetAccess.get().getArray(resultSet, columnLabel);
        return TAINTER.taint(array);
    }

    @Override
    public Object ResultSet_getObject(Object resultSet, String columnLabel) throws Exception
    {
        Object object = SqlResultSetAccess.get().getObject(resultSet, columnLabel);
        return TAINTER.taint(object);
    }

    /**
     * The substring position and length go to the driver as given; only the returned string is
     * tainted.
     */
    @Override
    public String getSubString(Object clob, long pos, int length) throws Exception
    {
        return TAINTER.taintForce(SqlClobAccess.get().getSubString(clob, pos, length));
    }

    /**
     * NCLOB substrings get the same taintForce treatment as CLOB substrings.
     */
    @Override
    public String getSubStringNclob(Object nclob, long pos, int length) throws Exception
    {
        return TAINTER.taintForce(SqlNClobAccess.get().getSubstring(nclob, pos, length));
    }

    /**
     * The whole XML value is read as one string and tainted with taintForce.
     */
    @Override
    public String getStringSQLXML(Object SQLXML) throws Exception
    {
        return TAINTER.taintForce(SqlXmlAccess.get().getString(SQLXML));
    }
}
