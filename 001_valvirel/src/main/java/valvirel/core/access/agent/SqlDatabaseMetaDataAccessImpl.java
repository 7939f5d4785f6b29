package valvirel.core.access.agent;

import valvirel.core.access.SqlDatabaseMetaDataAccess;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

public final class SqlDatabaseMetaDataAccessImpl extends SqlDatabaseMetaDataAccess {

    private final MegamorphicMethod<String> getURL = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/DatabaseMetaData.getURL()Ljava/lang/String;");
    private final MegamorphicMethod<String> getDatabaseProductName = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/DatabaseMetaData.getDatabaseProductName()Ljava/lang/String;");

    @Override
    public String getURL(final Object thisT) {
        return this.getURL.invokeString(thisT);
    }
    @Override
    public String getDatabaseProductName(final Object thisT) {
        return this.getDatabaseProductName.invokeString(thisT);
    }
}
