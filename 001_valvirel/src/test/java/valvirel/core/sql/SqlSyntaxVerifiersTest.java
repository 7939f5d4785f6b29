package valvirel.core.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static valvirel.core.sql.SyntaxVerificationResult.LEXICAL_ERROR;
import static valvirel.core.sql.SyntaxVerificationResult.SYNTAX_OVERFLOW;
import static valvirel.core.sql.SyntaxVerificationResult.SYNTAX_UNDERFLOW;
import static valvirel.core.sql.SyntaxVerificationResult.VALID;

import org.junit.jupiter.api.Test;

/**
 * Queries with tainted parts, as each vendor's verifier tokenizes them: a tainted value inside the vendor's quoting
 * keeps the structure, one that ends its token and adds syntax overflows, one that comments out the rest underflows.
 */
class SqlSyntaxVerifiersTest {

    /** Checks a query written with its tainted part between two '§' marks, as the backend checks it. */
    private static SyntaxVerificationResult check(SQLSyntaxVerifier<?> verifier, QueryType queryType, String marked) {
        int begin = marked.indexOf('§');
        int end = marked.indexOf('§', begin + 1) - 1;
        SyntaxVerificationFailure failure = verifier.verifyChars(marked.replace("§", ""), queryType, begin, end);
        return failure == null ? VALID : failure.reason;
    }

    private static SyntaxVerificationResult check(SQLSyntaxVerifier<?> verifier, String marked) {
        return check(verifier, QueryType.STATEMENT, marked);
    }

    @Test
    void mysql() {
        MySQLSyntaxVerifier mysql = new MySQLSyntaxVerifier(false, false, DatabaseVendor.MYSQL, null);
        assertEquals(VALID, check(mysql, "SELECT `§full name§` FROM users WHERE name='§it''s -- #§' AND id=§-4.2e3§"));
        assertEquals(VALID, check(mysql, "SELECT u.* FROM users u WHERE id=§1§"));
        assertEquals(SYNTAX_OVERFLOW, check(mysql, "SELECT * FROM users WHERE id=1§+1§"));
        assertEquals(SYNTAX_OVERFLOW, check(mysql, "SELECT * FROM users ORDER BY §name,(SELECT 1)§"));
        assertEquals(SYNTAX_UNDERFLOW, check(mysql, "SELECT * FROM users WHERE name='§admin'#§' AND pass='x'"));

        String escaped = "SELECT * FROM users WHERE name='§\\' OR 1=1 -- §'";
        assertEquals(VALID, check(mysql, escaped));
        assertEquals(SYNTAX_OVERFLOW, check(new MySQLSyntaxVerifier(true, false, DatabaseVendor.MYSQL, null), escaped));

        String prepared = "SELECT * FROM users WHERE id=? AND name='§bob§'";
        assertEquals(LEXICAL_ERROR, check(mysql, prepared));
        assertEquals(VALID, check(mysql, QueryType.PREPARED_STATEMENT, prepared));
    }

    @Test
    void oracle() {
        OracleSQLSyntaxVerifier oracle = new OracleSQLSyntaxVerifier(null);
        assertEquals(VALID, check(oracle, "SELECT * FROM users WHERE name=q'[§it's -- §]' AND price=§2.0E-3D§"));
        assertEquals(VALID, check(oracle, "SELECT * FROM §scott.emp@remote§ ORDER BY §last_name#2§"));
        assertEquals(LEXICAL_ERROR, check(oracle, "SELECT * FROM users WHERE price=§1e§"));
        assertEquals(SYNTAX_OVERFLOW, check(oracle, "SELECT * FROM users WHERE name=q'[§x]'||USER||q'[§]'"));
        assertEquals(SYNTAX_OVERFLOW, check(oracle, "BEGIN UPDATE t SET a=§1; DELETE FROM t§; END;"));
        assertEquals(SYNTAX_UNDERFLOW, check(oracle, "SELECT * FROM users WHERE name='§admin'--§' AND pass='x'"));
    }

    @Test
    void postgres() {
        PostgresSyntaxVerifier postgres = new PostgresSyntaxVerifier(null);
        assertEquals(VALID, check(postgres, "SELECT * FROM users WHERE name=$q$§$$ OR 1=1§$q$"));
        assertEquals(VALID, check(postgres, "SELECT * FROM users WHERE name=E'§\\' OR 1=1 --§'"));
        assertEquals(SYNTAX_OVERFLOW, check(postgres, "SELECT * FROM users WHERE name='§\\' OR 1=1 --§'"));
        assertEquals(SYNTAX_OVERFLOW, check(postgres, "SELECT * FROM users WHERE name=$$§x$$||current_user||$$§$$"));
        assertEquals(SYNTAX_UNDERFLOW, check(postgres, "SELECT * FROM users WHERE name='§admin'/*§' AND pass='*/"));
    }

    @Test
    void db2() {
        DB2SyntaxVerifier db2 = new DB2SyntaxVerifier(null);
        assertEquals(VALID, check(db2, "SELECT * FROM users WHERE name=G'§it''s§' AND code=X'§4142§'"));
        assertEquals(VALID, check(db2, "SELECT * FROM users WHERE name=UX'§0041§' OR name=U&'§\\00C4§'"));
        assertEquals(VALID, check(db2, "SELECT * FROM §schema1.users§ WHERE id=§:id§"));
        assertEquals(VALID, check(db2, "SELECT u.* FROM users u WHERE id=§1§"));
        assertEquals(SYNTAX_OVERFLOW, check(db2, "SELECT * FROM users WHERE id=§1 OR 1¬=2§"));
        assertEquals(SYNTAX_UNDERFLOW, check(db2, "SELECT * FROM users WHERE name='§admin'--§' AND pass='x'"));
    }

    @Test
    void sybase() {
        SybaseSyntaxVerifier sybase = new SybaseSyntaxVerifier(false, null);
        assertEquals(VALID, check(sybase, "SELECT * FROM orders WHERE total>§$-12.50§ AND flags=§0x1F§"));
        assertEquals(VALID, check(sybase, "SELECT * FROM §pubs2..[titles]§ WHERE id=§@id§"));
        assertEquals(VALID, check(new SybaseSyntaxVerifier(true, null), "SELECT \"§full name§\" FROM users"));
        assertEquals(LEXICAL_ERROR, check(sybase, "SELECT * FROM users WHERE id=§1e+§"));
        assertEquals(SYNTAX_OVERFLOW, check(sybase, "SELECT * FROM a, b WHERE a.id=§b.id OR a.id*=b.id§"));
        assertEquals(SYNTAX_OVERFLOW, check(sybase, "SELECT * FROM [§a];DROP TABLE [b§]"));
        assertEquals(SYNTAX_UNDERFLOW, check(sybase, "SELECT * FROM users WHERE name='§admin'--§' AND pass='x'"));
    }

    @Test
    void transactSql() {
        TransactSQLSyntaxVerifier mssql = new TransactSQLSyntaxVerifier(false, null);
        assertEquals(VALID, check(mssql, "SELECT * FROM §dbo.[order details]§ WHERE name=N'§it''s -- §' AND id=§@id§"));
        assertEquals(VALID, check(mssql, "SELECT * FROM users WHERE name=\"§bob§\""));
        assertEquals(SYNTAX_OVERFLOW, check(mssql, "SELECT * FROM users WHERE name=\"§x\" OR \"1\"=\"1§\""));
        assertEquals(VALID, check(new TransactSQLSyntaxVerifier(true, null), "SELECT \"§full name§\" FROM users"));
        assertEquals(SYNTAX_UNDERFLOW, check(mssql, "SELECT * FROM users WHERE name='§admin'/*§' AND pass='*/"));
    }
}
