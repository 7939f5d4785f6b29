package valvirel.core.utils;

/**
 * Method access for the java.sql and javax.sql interfaces.
 */
public final class SqlAccessUtils {

    private SqlAccessUtils() {
    }

    /**
     * The java.sql and javax.sql interfaces are defined by the boot (Java 8) or platform (Java 9+) class loader,
     * never by the caller's; the access resolves them there.
     *
     * @param methodSymbol e.g. {@code java/sql/ResultSet.getString(I)Ljava/lang/String;}
     */
    public static <V> MegamorphicMethod<V> forJavaOrJavaxSqlInterface(final String methodSymbol) {
        return new MegamorphicMethod<V>((ClassLoader) null, methodSymbol);
    }
}
