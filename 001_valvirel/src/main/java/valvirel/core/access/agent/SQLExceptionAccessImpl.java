package valvirel.core.access.agent;

import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.ObjectAccess;
import valvirel.core.utils.SqlAccessUtils;

public final class SQLExceptionAccessImpl extends SQLExceptionAccess {

    private final Class<Exception> sqlExceptionClass = new ObjectAccess<Exception>(BuiltInSelfTest.REFLECTION, null, "java/sql/SQLException").getType();
    private final ConstructorAccess<Exception> newSQLException_String = new ConstructorAccess<Exception>(BuiltInSelfTest.REFLECTION, null, "java/sql/SQLException.<init>(Ljava/lang/String;)V");
    private final MegamorphicMethod<Integer> getErrorCode = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/SQLException.getErrorCode()I");

    @Override
    public boolean isInstanceOf(final Exception e) {
        return this.sqlExceptionClass != null && this.sqlExceptionClass.isInstance(e);
    }
    @Override
    public Exception newSQLException(final String reason) {
        return this.newSQLException_String.newInstance(reason);
    }
    @Override
    public int getErrorCode(final Exception e) {
        return this.getErrorCode.invokeInt(e);
    }
}
