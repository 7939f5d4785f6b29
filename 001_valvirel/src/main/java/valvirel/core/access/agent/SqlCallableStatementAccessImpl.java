package valvirel.core.access.agent;

import valvirel.core.access.SqlCallableStatementAccess;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

public final class SqlCallableStatementAccessImpl extends SqlCallableStatementAccess {

    private final MegamorphicMethod<Object> getObject_Int = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/CallableStatement.getObject(I)Ljava/lang/Object;");
    private final MegamorphicMethod<Object> getObject_String = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/CallableStatement.getObject(Ljava/lang/String;)Ljava/lang/Object;");
    private final MegamorphicMethod<Object> getObject_IntMap = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/CallableStatement.getObject(ILjava/util/Map;)Ljava/lang/Object;");
    private final MegamorphicMethod<Object> getObject_StringMap = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/CallableStatement.getObject(Ljava/lang/String;Ljava/util/Map;)Ljava/lang/Object;");
    private final MegamorphicMethod<String> getString_Int = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/CallableStatement.getString(I)Ljava/lang/String;");
    private final MegamorphicMethod<String> getString_String = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/CallableStatement.getString(Ljava/lang/String;)Ljava/lang/String;");
    private final MegamorphicMethod<String> getNString_Int = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/CallableStatement.getNString(I)Ljava/lang/String;");
    private final MegamorphicMethod<String> getNString_String = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/CallableStatement.getNString(Ljava/lang/String;)Ljava/lang/String;");

    @Override
    public Object getObject(final Object thisT, final int parameterIndex) {
        return this.getObject_Int.invoke(thisT, parameterIndex);
    }
    @Override
    public Object getObject(final Object thisT, final String parameterName) {
        return this.getObject_String.invoke(thisT, parameterName);
    }
    @Override
    public Object getObject(final Object thisT, final int parameterIndex, final Object map) {
        return this.getObject_IntMap.invoke(thisT, parameterIndex, map);
    }
    @Override
    public Object getObject(final Object thisT, final String parameterName, final Object map) {
        return this.getObject_StringMap.invoke(thisT, parameterName, map);
    }
    @Override
    public String getString(final Object thisT, final int parameterIndex) {
        return this.getString_Int.invokeString(thisT, parameterIndex);
    }
    @Override
    public String getString(final Object thisT, final String parameterName) {
        return this.getString_String.invokeString(thisT, parameterName);
    }
    @Override
    public String getNString(final Object thisT, final int parameterIndex) {
        return this.getNString_Int.invokeString(thisT, parameterIndex);
    }
    @Override
    public String getNString(final Object thisT, final String parameterName) {
        return this.getNString_String.invokeString(thisT, parameterName);
    }
}
