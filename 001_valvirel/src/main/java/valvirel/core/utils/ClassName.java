/*
 * Holds one class name given in either dot or slash form and supplies the other form on demand.
 * The factories fill just one field, and each getter derives the missing field from the other the
 * first time it is asked for, then keeps it.
 */
package valvirel.core.utils;

/**
 * A class that holds a class name and converts between dot notation and slash notation as
* caller requests.
*/
public class ClassName
{
    private String dotName;
    private String slashName;

    public static ClassName fromDotName(String dotName) {
        return new ClassName( dotName, null );
    }

    public static ClassName fromSlashName( String slashName ) {
        return new ClassName( null, slashName );
    }

    /**
     * Rejects the case where both forms are null, and any name holding the other form's separator.
     */
    private ClassName( String dotName, String slashName ) {
        if ( dotName == null && slashName == null )
            throw new IllegalArgumentException( "At least one of dotName or slashName must be non-null" );

        if ( dotName != null && dotName.contains( "/" ) ) {
            throw new IllegalArgumentException( "Dot name should never contain a slash: " + dotName );
        } else if ( slashName != null && slashName.contains( "." ) ) {
            throw new IllegalArgumentException( "Slash name should never contain a dot: " + slashName );
        }

        this.dotName = dotName;
        this.slashName = slashName;
    }

    /**
     * Returns the stored dot name, or builds it from the slash name and caches it.
     */
    public String getDotName() {
        if ( dotName == null ) {
            dotName = slashName.replace( '/', '.' );
        }
        return dotName;
    }

    public String getSlashName() {
        if ( slashName == null ) {
            slashName = dotName.replace( '.', '/' );
        }
        return slashName;
    }

    /**
     * Equality compares dot names, so fromSlashName("a/B") equals fromDotName("a.B").
     */
    @Override
    public boolean equals( Object o ) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        ClassName className = ( (ClassName)o );
        return getDotName().equals( className.getDotName() );
    }

    @Override
    public int hashCode() {
        return getDotName().hashCode();
    }
}
