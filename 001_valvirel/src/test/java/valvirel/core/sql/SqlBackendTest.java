package valvirel.core.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renlera.api.sql.ArmrSql;
import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.armr.ArmrText;
import valvirel.core.armr.RuleBackendFixture;
import valvirel.core.armr.sqli.SqlBackend;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.TextMatcherBySubstringCaseSensitive;

/** A sql rule read from ARMR text, applied through SqlBackend as RaspInitialization wires it. */
class SqlBackendTest {

    private static final Object CONNECTION = new Object();

    private final RuleBackendFixture fixture = new RuleBackendFixture();

    /** The agent installs a reflective access to the application's java.sql; here java.sql is on the class path. */
    @BeforeAll
    static void installAccess() {
        if (SQLExceptionAccess.get() == null) {
            SQLExceptionAccess.install(new SQLExceptionAccess() {
                @Override
                public boolean isInstanceOf(Exception e) {
                    return e instanceof SQLException;
                }

                @Override
                public Exception newSQLException(String reason) {
                    return new SQLException(reason);
                }

                @Override
                public int getErrorCode(Exception e) {
                    return ((SQLException) e).getErrorCode();
                }
            });
        }
    }

    @Test
    void taintedInputChangingTheQueryIsRejectedInProtectAndReportedInDetect() throws Exception {
        SQLIBackend protect = backend("protect");
        String attack = query("' OR '1'='1");

        SQLException rejected = assertThrows(SQLException.class, () -> protect.verifySyntaxMutation(QueryType.STATEMENT, attack, CONNECTION));
        assertEquals("Attempted to execute a query with one or more bad parameters.", rejected.getMessage());
        assertEquals(1, executions().size());
        assertEquals(attack, executions().get(0).getSystemExtensions().get("sql"));
        assertEquals("mysql", executions().get(0).getSystemExtensions().get("databaseVendor"));

        backend("detect").verifySyntaxMutation(QueryType.STATEMENT, attack, CONNECTION);
        assertEquals(2, executions().size());
    }

    @Test
    void harmlessTaintedInputAndUntaintedQueriesPass() throws Exception {
        SQLIBackend protect = backend("protect");

        protect.verifySyntaxMutation(QueryType.STATEMENT, query("O'Brien".replace("'", "''")), CONNECTION);
        protect.verifySyntaxMutation(QueryType.STATEMENT, "SELECT * FROM users WHERE name='' OR '1'='1'", CONNECTION);
        assertTrue(executions().isEmpty());
    }

    private List<ArmrRuleEvent> executions() {
        return fixture.events.stream().filter(e -> e.getEventType() == CefEventType.EXECUTE_RULE).collect(Collectors.toList());
    }

    /** The query the application builds around a request parameter, with the parameter's characters tainted. */
    private String query(String parameter) {
        String prefix = "SELECT * FROM users WHERE name='";
        String sql = prefix + parameter + "'";
        TaintData[] taintData = new TaintData[sql.length()];
        TaintData fromRequest = new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.fromKeyValuePair("parameter", "name"));
        for (int i = prefix.length(); i < prefix.length() + parameter.length(); i++) {
            taintData[i] = fromRequest;
        }
        return fixture.taints.newTaintedString(sql, taintData);
    }

    private SQLIBackend backend(String action) throws Exception {
        SqlBackend sqlBackend = new SqlBackend(false, fixture.services, fixture.taints, fixture.taints,
                TextMatcherBySubstringCaseSensitive.make(new String[0]));
        assertTrue(sqlBackend.applyRules(ArmrText.rules(ArmrSql.class, "  sql(\"SQL injection\"):\n    vendor(mysql)\n"
                + "    injection(successful-attempt)\n    input(http)\n    " + action
                + "(message: \"sql injection\", severity: 10)\n  endsql")));
        return sqlBackend.getSQLIBackend();
    }
}
