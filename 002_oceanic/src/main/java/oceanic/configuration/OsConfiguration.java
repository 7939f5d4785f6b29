package oceanic.configuration;

/**
 * Provides various helpers to run code differently depending on the OS the agent is running in 
 */
final class OsConfiguration {

	private static final boolean IS_WINDOWS_OS;

	static {
        // Read once at class load. Lower-casing lets "Windows 10" match.
        String osName = System.getProperty("os.name").toLowerCase();
        IS_WINDOWS_OS = osName.contains("windows") || osName.contains("winnt");
    }

	static boolean isWindows() {
        return IS_WINDOWS_OS;
    }
}
