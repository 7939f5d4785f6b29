/*
 * Converts a class or dotted name to slash form once at construction. Equality and hashing use
 * only that slash string.
 */
package valvirel.core.utils;

/**
 * A class that holds a class name converted to slash notation.
 */
public class ClassSlashName
{
    public final String slashName;

    public static String convert( Class clazz ) {
        return convert( clazz.getName() );
    }

    /**
     * Replaces every dot, so "java.lang.String" becomes "java/lang/String".
     */
    public static String convert( String className ) {
        return className.replace('.', '/');
    }

    public static ClassSlashName of( String className ) {
        return new ClassSlashName(className);
    }

    public static ClassSlashName of( Class clazz ) {
        return new ClassSlashName(clazz.getName());
    }

    private ClassSlashName( String className ) {
        this.slashName = convert( className );
    }


    @Override
    public int hashCode() {
        return slashName.hashCode();
    }

    /**
     * Since both factories convert, of(String.class) equals of("java.lang.String").
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof ClassSlashName ) {
            return slashName.equals(((ClassSlashName)obj).slashName);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return slashName;
    }

}
