/*
 * Holds package prefixes in dotted and slash-separated forms, and tells whether an internal class
 * name belongs to the agent.
 */
package valvirel.core;

public class Packages {
    public static final String OCEANIC_PKG = "oceanic.";
    public static final String OCEANIC_INT = "oceanic/";
    private static final String COM_WARATEK_INT = "com/waratek/";
    public static final String VALVIREL = "valvirel";
    public static final String VALVIREL_INT = "valvirel/";
    public static final String VALVIREL_PKG = "valvirel.";
    public static final String VALVIREL_CORE_INT = "valvirel/core/";
    public static final String VALVIREL_CORE = "valvirel.core";
    public static final String RENLERA = "renlera";
    public static final String RENLERA_INT = "renlera/";
    public static final String RENLERA_PKG = "renlera.";

    /**
     * Matches slash-form names only, and for valvirel only its core subpackage: "valvirel/core/X"
     * is true, but "valvirel.core.X" and "valvirel/other/X" are false; a null name throws.
     */
    public static boolean isAgentPackageInt(String className) {
        return className.startsWith(RENLERA_INT)
                || className.startsWith(COM_WARATEK_INT)
                || className.startsWith(VALVIREL_CORE_INT)
                || className.startsWith(OCEANIC_INT);
    }
}
