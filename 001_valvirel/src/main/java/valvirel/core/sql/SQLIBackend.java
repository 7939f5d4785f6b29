package valvirel.core.sql;

import renlera.api.core.ArmrActionWithAttribute;

import java.util.EnumMap;
import java.util.EnumSet;

import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.armr.sqli.ArmrSqlRuleWrapper;
import valvirel.core.armr.sqli.SqlRuleStorage;
import valvirel.core.cache.FixedSizeCache;
import valvirel.core.events.cef.TaintPattern;
import valvirel.core.exception.UncatchableThrowable;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.tainting.TaintDataUtils;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.TextMatcherBySubstringCaseSensitive;
import valvirel.core.utils.ThrowableUtils;

/**
 * Decides for each executed query whether tainted input changed its SQL syntax, then logs or
 * blocks according to the rules in sqlRulesStorage. The statement and connection maps and the URL
 * cache are static, so every instance shares them.
 */
public class SQLIBackend {

	// Store the tainted queries for provided statements.
	private static final WeakMapOfStatementQueries STATEMENT_TAINTED_QUERIES = new WeakMapOfStatementQueries();

	// Store the product name associated to given database connections.
	private static final WeakMapOfConnectionDatabaseVendors CONNECTION_PRODUCT_NAMES = new WeakMapOfConnectionDatabaseVendors();

	// Maximum database URLs with unknown vendors that are maintained in the cache at a time.
	private static final int MAX_URLS_IN_CACHE = 32;

	// Fixed-size cache of database URLs whose vendor is unknown.
	private static final FixedSizeCache<String> DATABASE_URLS_WITH_UNKNOWN_DATABASE_VENDOR
			= new FixedSizeCache<>(MAX_URLS_IN_CACHE);

	private final boolean isDebug;
	/**
	 * Filled lazily by getSQLSyntaxVerifier, so each vendor's verifier is created on first use and
	 * then reused.
	 */
	private final EnumMap<DatabaseVendor, SQLSyntaxVerifier<?>> verifiers;
	private final SqlRuleStorage sqlRulesStorage;
	private final TaintInformationService taintInformationService;
	private final TextMatcherBySubstringCaseSensitive allowedSqliPayloads;

	public SQLIBackend(boolean isDebug,
					   EnumMap<DatabaseVendor, SQLSyntaxVerifier<?>> verifiers,
					   SqlRuleStorage sqlRulesStorage,
					   TaintInformationService taintInformationService,
					   TextMatcherBySubstringCaseSensitive allowedSqliPayloads) {
		this.isDebug = isDebug;
		this.verifiers = verifiers;
		this.sqlRulesStorage = sqlRulesStorage;
		this.taintInformationService = taintInformationService;
		this.allowedSqliPayloads = allowedSqliPayloads;
	}

	/**
	 * Called by VM monitors when we think we might have an SQLI syntactic mutation going to an
	 * SQL Database.
	 * 
	 * @param queryType the query type.
	 * @param sql the SQL query being executed.
	 * @param connection the database connection that will be used to execute the query.
	 * @throws Exception if the query is blocked.
	 */
	void verifySyntaxMutation(QueryType queryType,
			String sql, Object connection) throws Exception {
		// Assumption: an SQL is being executed with a syntax mutation.
		ArmrSqlRuleWrapper rule = sqlRulesStorage.getSuccessfulAttemptRule();
		// With no successful-attempt rule this check is off and the query runs unverified.
		if (rule == null) {
			return;
		}

		EnumSet<TaintSource> sources = rule.getTaintSources();

		// If we are allowing these source of information and 
		// everything is tainted then we are good :)
		if (rule.shouldPermitQueryProvided()) {
			// When every character comes from the permitted sources, the query has no untainted
			// code for tainted input to mutate, so verification is skipped.
			if (TaintDataUtils.checkFullyTainted(taintInformationService.getTaintData(sql), sources)) {
				return;
			}
		}

		SQLSyntaxVerifier<?> verifier = getSQLSyntaxVerifier(rule, connection);
		// Null when autodetection is on and no vendor was cached for this connection, or when the
		// factory has no verifier for the vendor. The query is then allowed through.
		if (verifier == null) {
			BuiltInSelfTest.SQL.failIfEnabled("It was not possible to verify the SQL query executed on the connection: "+connection);
			return;
		}

		// Analyze and log/enforce breaches.
		TaintedParamInfo verificationFailure = verifier.verifyStatement(sql, queryType, sources);
		// Only the first failing tainted parameter is reported. A whitelisted payload is treated
		// the same as no detection.
		if (verificationFailure != null && !isWhiteListedPayload(verificationFailure.getTaintedParam())) {
			sqlRulesStorage.logSuccessfulAttemptEvent(verificationFailure, verifier.getDatabaseVendor(), sql);
			// Outside protect mode the event is only logged and the query proceeds.
			if (rule.isProtect()) {
				applyActionForSyntaxMutation(rule, sql);
			}
		} else {
			debugTaintedQuery("No SQLi detected in tainted query", sql);
		}
	}

	protected void applyActionForSyntaxMutation(ArmrSqlRuleWrapper rule, String sql) throws Exception {
		debugTaintedQuery("SQLi detected in tainted query", sql);
		// Actions with attributes are raised as an UncatchableThrowable. Otherwise the caller gets
		// an ordinary SQLException.
		if (rule.getRule().getAction() instanceof ArmrActionWithAttribute) {
			ThrowableUtils.rethrowAsUncheckedException(new UncatchableThrowable(rule.getRule()));
		}
		throw SQLExceptionAccess.get().newSQLException("Attempted to execute a query with one or more bad parameters.");
	}

	private boolean isWhiteListedPayload(String taintedParam) {
		if (allowedSqliPayloads.matches(taintedParam)) {
			if (isDebug) {
				VMLog.debug(LogCategory.SQLI, "Payload whitelisted: " + taintedParam);
			}
			return true;
		}
		return false;
	}

	public boolean isDatabaseVendorAutodetectionOn() {
		return isDatabaseVendorAutodetectionOn(sqlRulesStorage.getSuccessfulAttemptRule());
	}

	/**
	 * An SQL exception triggered by an invalid-amongst-valid SQL query.
	 * 
	 * @param errorCode the given error code.
	 * @param preparedStatement the given prepared statement.
	 */
	void verifyForInvalidSQLQuery(int errorCode, Object preparedStatement) {
		// Null when nothing was stored for this statement through storeTaintedSQL. The overload
		// then returns without logging.
		String sql = retrieveTaintedSQL(preparedStatement);
		verifyForInvalidSQLQuery(sql, errorCode);
	}
	
	/**
	 * An SQL exception triggered by an invalid-amongst-valid SQL query.
	 * 
	 * @param sql the query being executed.
	 * @param errorCode the given error code.
	 */
	void verifyForInvalidSQLQuery(String sql, int errorCode) {
		if (sql == null) {
			return;
		}

		ArmrSqlRuleWrapper rule = sqlRulesStorage.getFailedAttemptRule();
		if (rule == null) {
			return;
		}

		// Continue with failed attempt.
		sqlRulesStorage.logFailedAttemptEvent(sql, errorCode);
		// After logging, protect mode raises an UncatchableThrowable. Otherwise the failure is
		// only recorded.
		if (rule.isProtect()) {
			ThrowableUtils.rethrowAsUncheckedException(new UncatchableThrowable(rule.getRule()));
		}
	}

	void storeTaintedSQL(Object statement, String sql) {
		STATEMENT_TAINTED_QUERIES.put(statement, sql);
	}

	String retrieveTaintedSQL(Object statement) {
		return STATEMENT_TAINTED_QUERIES.get(statement);
	}

	void cacheDatabaseProductName(Object connection, DatabaseVendor databaseName) {
		// Null vendors are never cached, so isDatabaseVendorKnown stays false and autodetection
		// finds no verifier for the connection.
		if (databaseName == null) {
			return;
		}
		CONNECTION_PRODUCT_NAMES.put(connection, databaseName);
	}

	private DatabaseVendor retrieveDatabaseVendor(Object connection) {
		return CONNECTION_PRODUCT_NAMES.get(connection);
	}

	boolean isDatabaseVendorKnown(Object connection) {
		return retrieveDatabaseVendor(connection) != null;
	}

	private boolean cacheDBConnectionURL(String connectionURL) {
		// The cache is static and shared across threads. Every access must lock this same object.
		synchronized (DATABASE_URLS_WITH_UNKNOWN_DATABASE_VENDOR) {
			return DATABASE_URLS_WITH_UNKNOWN_DATABASE_VENDOR.add(connectionURL);
		}
	}

	void logUnknownDatabaseVendor(String connectionURL, String productName) {
		ArmrSqlRuleWrapper rule = sqlRulesStorage.getSuccessfulAttemptRule();
		if (rule == null || rule.getRule() == null) {
			return;
		}

		// Log each unknown connection URL only once while it stays in the cache.
		if (cacheDBConnectionURL(connectionURL)) {
			sqlRulesStorage.logUnknownDbVendor(productName);
		}
	}

	private SQLSyntaxVerifier<?> getSQLSyntaxVerifier(ArmrSqlRuleWrapper rule, Object connection) {
		// The vendor name "any" selects the vendor cached for the connection. Any other name is
		// mapped through DatabaseVendor.fromParameter.
		if (isDatabaseVendorAutodetectionOn(rule)) {
			return getSQLSyntaxVerifier(retrieveDatabaseVendor(connection));
		} else {
			return getSQLSyntaxVerifier(
					DatabaseVendor.fromParameter(rule.getVendor().getName().toString()));
		}
	}

	private SQLSyntaxVerifier<?> getSQLSyntaxVerifier(DatabaseVendor databaseName) {
		if (databaseName == null) {
			return null;
		}

		SQLSyntaxVerifier<?> verifier = this.verifiers.get(databaseName);

		if (verifier == null) {
			// Verifiers created here get no settings, so MySQL quoting options and the
			// quoted-identifier modes are off. A null from the factory is stored as null, so the
			// factory is asked again on the next call.
			verifier = SQLSyntaxVerifierFactory.getSyntaxVerifier(databaseName, new String[0], this.taintInformationService);
			this.verifiers.put(databaseName, verifier);
		}
		return verifier;
	}

	private static boolean isDatabaseVendorAutodetectionOn(ArmrSqlRuleWrapper rule) {
		// Exact, case-sensitive match on "any". A null rule means autodetection is off.
		return rule != null && "any".equals(rule.getVendor().getName().toString());
	}

	private void debugTaintedQuery(String message, String sql) {
		if (!isDebug) {
			return;
		}

		// Only tainted queries are logged, each followed by a line marking where the tainted
		// characters are.
		if (!taintInformationService.isTainted(sql)) {
			return;
		}

		VMLog.info(LogCategory.SQLI, message + ": " + sql);

		// Generate a debug string identifying where the tainted characters can be found
		VMLog.info(LogCategory.SQLI, createTaintPattern(sql));
	}

	String createTaintPattern(String sql) {
		return TaintPattern.map(
				taintInformationService.getTaintData(sql), StringUtils.length(sql));
	}
}
