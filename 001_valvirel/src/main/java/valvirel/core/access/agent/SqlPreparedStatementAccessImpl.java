package valvirel.core.access.agent;

import valvirel.core.access.SqlPreparedStatementAccess;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

public final class SqlPreparedStatementAccessImpl extends SqlPreparedStatementAccess {

    private final MegamorphicMethod<Boolean> execute = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/PreparedStatement.execute()Z");
    private final MegamorphicMethod<Object> executeQuery = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/PreparedStatement.executeQuery()Ljava/sql/ResultSet;");
    private final MegamorphicMethod<Integer> executeUpdate = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/PreparedStatement.executeUpdate()I");
    private final MegamorphicMethod<Long> executeLargeUpdate = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/PreparedStatement.executeLargeUpdate()J");

    @Override
    public boolean execute(final Object thisT) {
        return this.execute.invokeBoolean(thisT);
    }
    @Override
    public Object executeQuery(final Object thisT) {
        return this.executeQuery.invoke(thisT);
    }
    @Override
    public int executeUpdate(final Object thisT) {
        return this.executeUpdate.invokeInt(thisT);
    }
    @Override
    public long executeLargeUpdate(final Object thisT) {
        return this.executeLargeUpdate.invokeLong(thisT);
    }
}
