package valvirel.core.access.agent;

import valvirel.core.access.SqlClobAccess;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.SqlAccessUtils;

public final class SqlClobAccessImpl extends SqlClobAccess {

    private final MegamorphicMethod<String> getSubString = SqlAccessUtils.forJavaOrJavaxSqlInterface("java/sql/Clob.getSubString(JI)Ljava/lang/String;");

    @Override
    public String getSubString(final Object thisT, final long pos, final int length) {
        return this.getSubString.invokeString(thisT, pos, length);
    }
}
