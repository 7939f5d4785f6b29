/*
 * Maps a vendor parameter or a driver-reported product name to an enum constant. Both lookups scan
 * CACHED_VALUES in declaration order, return the first match, and return null on null input or no
 * match; toString gives back the short name that fromParameter accepts.
 */
package valvirel.core.sql;

public enum DatabaseVendor {

    ORACLE("oracle"),
    MYSQL("mysql"),
    MARIADB("mariadb"),
    MSSQL("mssql", new String[] {"microsoft sql server"}),
    DB2("db2"),
    SYBASE("sybase", new String[] {"adaptive server enterprise", "ase", "sql server"}),
    POSTGRES("postgres", new String[] {"postgresql"});

    /**
     * values() builds a new array on every call, so one shared copy serves all lookups.
     */
    public static final DatabaseVendor[] CACHED_VALUES;

    static {
        CACHED_VALUES = values();
    }

    public static final String ANY = "any";

    private String vendorName;
    private String[] productNamePrefixes;

    private DatabaseVendor(String vendorName, String[] possiblePrefixes) {
        this.vendorName = vendorName;
        this.productNamePrefixes = possiblePrefixes;
    }

    private DatabaseVendor(String vendorName) {
        this.vendorName = vendorName;
        this.productNamePrefixes = null;
    }

    public static DatabaseVendor fromParameter(String vendorName) {
        if (vendorName == null) {
            return null;
        }
        for (DatabaseVendor vendor : CACHED_VALUES) {
            if (vendor.vendorName.equalsIgnoreCase(vendorName)) {
                return vendor;
            }
        }
        // Couldn't find a match.
        return null;
    }

    @Override
    public String toString() {
        return vendorName;
    }

    static DatabaseVendor fromProductName(String productName) {
        if (productName == null) {
            return null;
        }
        // Prefixes are compared against this lowercased form, so they must be lowercase:
        // "Microsoft SQL Server" matches MSSQL's prefix, while a plain "SQL Server" matches
        // SYBASE.
        String cmprName = productName.trim().toLowerCase();
        for (DatabaseVendor vendor : CACHED_VALUES) {
            if (cmprName.startsWith(vendor.vendorName)) {
                return vendor;
            }
            // Constants built with the one-argument constructor have no prefixes.
            if (vendor.productNamePrefixes == null) {
                continue;
            }
            for (String prefix : vendor.productNamePrefixes) {
                if (cmprName.startsWith(prefix)) {
                    return vendor;
                }
            }
        }
        // Couldn't find a match.
        return null;
    }
}
