/*
 * Builds the SQL syntax verifier for one database vendor from a list of setting keys. MySQL,
 * MariaDB, MSSQL and Sybase first reject any setting outside their own accepted key set, then turn
 * each accepted key into a boolean flag by its presence in the list. Oracle, DB2 and Postgres
 * ignore the settings.
 */
package valvirel.core.sql;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import valvirel.core.tainting.TaintInformationService;

public final class SQLSyntaxVerifierFactory {

	private static final String MYSQL_ANSI_QUOTES = "ansiquotes";
	private static final String MYSQL_NO_BACKSLASH_ESCAPES = "nobackslashescapes";

	private static final Collection<String> MYSQL_SPECIFIC_KEYS = Arrays.asList(new String[] { MYSQL_ANSI_QUOTES, MYSQL_NO_BACKSLASH_ESCAPES });

	private static final String TSQL_QUOTED_IDENTIFIER_MODE = "quotedIdentifierMode";

	private static final Collection<String> TSQL_SPECIFIC_KEYS = Collections.singleton(TSQL_QUOTED_IDENTIFIER_MODE);

	private static final String SYBASE_QUOTED_IDENTIFIER_MODE = "quotedIdentifierMode";

	private static final Collection<String> SYBASE_SPECIFIC_KEYS = Collections.singleton(SYBASE_QUOTED_IDENTIFIER_MODE);

	/**
	 * The vendor must be non-null, since switching on a null enum throws NullPointerException;
	 * vendors without a case get null.
	 */
	public static SQLSyntaxVerifier<? extends Token> getSyntaxVerifier(DatabaseVendor dataseVendor, String[] settings, TaintInformationService taintInformationService) {

		switch (dataseVendor) {
		case ORACLE:
			return new OracleSQLSyntaxVerifier(taintInformationService);
		case MYSQL:
		case MARIADB:
			// MySQL and MariaDB share one verifier class, which also receives the actual vendor.
			// For example, settings {"ansiquotes"} give isANSIQuotes true and noBackslashEscapes
			// false.
			verifySettings(settings, MYSQL_SPECIFIC_KEYS);
			boolean isANSIQuotes = isSettingOn(settings, MYSQL_ANSI_QUOTES);
			boolean noBackslashEscapes = isSettingOn(settings, MYSQL_NO_BACKSLASH_ESCAPES);
			return new MySQLSyntaxVerifier(noBackslashEscapes, isANSIQuotes, dataseVendor, taintInformationService);
		case MSSQL:
			verifySettings(settings, TSQL_SPECIFIC_KEYS);
			return new TransactSQLSyntaxVerifier(isSettingOn(settings, TSQL_QUOTED_IDENTIFIER_MODE), taintInformationService);
		case DB2:
			return new DB2SyntaxVerifier(taintInformationService);
		case SYBASE:
			verifySettings(settings, SYBASE_SPECIFIC_KEYS);
			return new SybaseSyntaxVerifier(isSettingOn(settings, SYBASE_QUOTED_IDENTIFIER_MODE), taintInformationService);
		case POSTGRES:
			return new PostgresSyntaxVerifier(taintInformationService);
		default:
			return null;

		}
	}

	/**
	 * An empty settings array always passes; matching uses equals, so keys are case-sensitive.
	 */
	private static void verifySettings(String[] settings, Collection<String> validKeys) {

		for (String s : settings) {
			if (!validKeys.contains(s)) {
				throw new IllegalArgumentException("An invalid setting " + s + " for a SQL vendor was provided.");
			}
		}
	}

	/**
	 * Presence alone turns a flag on, and a duplicated key has no further effect.
	 */
	private static boolean isSettingOn(String[] settings, String key) {
		for (String s : settings) {
			if (key.equals(s)) {
				return true;
			}
		}
		return false;
	}
}
