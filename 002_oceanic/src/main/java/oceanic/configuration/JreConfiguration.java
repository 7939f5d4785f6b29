/*
 * Reads the running JRE's specification version once, at class load, and exposes it as a number
 * for version checks.
 */
package oceanic.configuration;

/**
 * Provides various helpers to run code differently depending on the JRE in use.
 */
@SuppressWarnings("WeakerAccess")
public final class JreConfiguration {

    private static final String JAVA_VERSION;
    private static final int JAVA_VERSION_NUMBER;
    
    static {
        String version = System.getProperty("java.specification.version");
        if (version == null) {
        	// The error fails the class initialisation, so every later use of this class fails as
        	// well.
        	throw new ExceptionInInitializerError("Cannot determine java.specification.version");
        }
        JAVA_VERSION = version;
        // Drops the legacy "1." prefix: "1.7" gives 7, "1.8" gives 8, "11" stays 11.
        JAVA_VERSION_NUMBER = Integer.parseInt((version.startsWith("1.") ? version.substring(2) : version));
    }

    public static boolean isJava7Minus() {
        return JAVA_VERSION_NUMBER <= 7;
    }

    public static boolean isJava8Plus() {
        return JAVA_VERSION_NUMBER >= 8;
    }

    public static boolean isJava9Plus() {
        return JAVA_VERSION_NUMBER >= 9;
    }
    
    static String getJavaVersion() {
    	return JAVA_VERSION;
    }
}
