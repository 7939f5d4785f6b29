/*
 * Forwards reads on a result set, passed in as a plain Object, to the matching ResultSet getter
 * through MegamorphicMethod handles that SqlAccessUtils builds from JVM method descriptors when
 * the instance is created. Each override picks its handle by column index or by column name and
 * calls invoke or invokeString on it. The final handles are the only state kept.
 */
package valvirel.core.access.agent;

import valvirel.core.access.SqlResultSetAccess;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

public final class SqlResultSetAccessImpl extends SqlResultSetAccess {

    /**
     * In each descriptor, "(I)" means the getter takes an int column index and
     * "(Ljava/lang/String;)" means it takes a String column name; the type after the closing
     * parenthesis is the getter's return type.
     */
    private final MegamorphicMethod<String> GET_N_STRING_BY_INDEX = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/ResultSet.getNString(I)Ljava/lang/String;");
   
    private final MegamorphicMethod<String> GET_N_STRING_BY_NAME = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/ResultSet.getNString(Ljava/lang/String;)Ljava/lang/String;");
    
    private final MegamorphicMethod<String> getString_Int=SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/ResultSet.getString(I)Ljava/lang/String;") ;
    
    private final MegamorphicMethod<String> getString_String=SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/ResultSet.getString(Ljava/lang/String;)Ljava/lang/String;") ;
    
    /**
     * These handles are raw types, so their invoke results come back as Object and are returned
     * uncast.
     */
    private final MegamorphicMethod getArray_Int=SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/ResultSet.getArray(I)Ljava/sql/Array;") ;
    private final MegamorphicMethod getObject_Int=SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/ResultSet.getObject(I)Ljava/lang/Object;") ;

    private final MegamorphicMethod getArray_String=SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/ResultSet.getArray(Ljava/lang/String;)Ljava/sql/Array;") ;
    private final MegamorphicMethod getObject_String=SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/ResultSet.getObject(Ljava/lang/String;)Ljava/lang/Object;") ;

    @Override
    public Object getArray(final Object thisT, final int colIdx) {
        // thisT is passed through as the receiver; nothing here checks its type or whether it is
        // null.
        return this.getArray_Int.invoke(thisT, colIdx);
    }
    @Override
    public Object getArray(final Object thisT, final String colName) {
        return this.getArray_String.invoke(thisT, colName);
    }
    @Override
    public String getNString(final Object thisT, final int columnIndex) {
        // invokeString returns a String, so the String-typed overrides need no cast.
        return this.GET_N_STRING_BY_INDEX.invokeString(thisT, columnIndex);
    }
    @Override
    public String getNString(final Object thisT, final String columnName) {
        return this.GET_N_STRING_BY_NAME.invokeString(thisT, columnName);
    }
    @Override
    public Object getObject(final Object thisT, final int columnIndex)  {
        return this.getObject_Int.invoke(thisT, columnIndex);
    }
    @Override
    public Object getObject(final Object thisT, final String columnName) {
        return this.getObject_String.invoke(thisT, columnName);
    }
    @Override
    public String getString(final Object thisT,final int columnIndex) {
        return this.getString_Int.invokeString(thisT, columnIndex);
    }
    @Override
    public String getString(final Object thisT,final String columnName) {
        return this.getString_String.invokeString(thisT, columnName);
    }
}
