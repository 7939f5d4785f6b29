/*
 * Gathers the settings needed to start the relay as a separate Java process. These are the agent
 * home, the java executable, and two flags that are rendered back as "oceanic."-prefixed key=value
 * strings for that process.
 */
package oceanic.configuration;

import java.io.File;

import oceanic.properties.AgentProperties;
import oceanic.properties.AgentProperty;

public final class RelayConfiguration {

    private final File agentHome;
    private final String javaPath;
    private final boolean validateSSLCertificates;
    private final boolean runAsDaemon;

    /**
     * The defaults differ by property: SSL validation is on unless turned off, the daemon flag is
     * off unless turned on, and the java path stays null when unset.
     */
    static RelayConfiguration fromProperties(File agentHome, AgentProperties properties) {
        return new RelayConfiguration(
            agentHome,
            properties.getValue(AgentProperty.CONTROLLER_RELAY_JAVA_PATH),
            properties.getBooleanOrTrue(AgentProperty.CONTROLLER_SSL_VALIDATION),
            properties.getBooleanOrFalse(AgentProperty.CONTROLLER_RELAY_DAEMON)
        );
    }
    
    private RelayConfiguration(File agentHome, String javaPath, boolean validateSSLCertificates, boolean runAsDaemon) {
        this.agentHome = agentHome;
        this.javaPath = javaPath;
        this.validateSSLCertificates = validateSSLCertificates;
        this.runAsDaemon = runAsDaemon;
    }

    public File getAgentHome() {
        return agentHome;
    }

    public String getJavaPath() {
        return javaPath;
    }
    
    /**
     * A configured path wins as given. Otherwise it falls back to the current JVM, for example
     * java.home + "/bin/java", or "\bin\java.exe" on Windows.
     */
    public String getJavaExecutable() {
    	String javaPath = getJavaPath();
    	if (javaPath != null) {
    		return javaPath;
		}
    	String javaExe = OsConfiguration.isWindows() ? "java.exe":"java";  
    	return System.getProperty("java.home") +
    			File.separator + "bin" + File.separator + javaExe;
    }

    public boolean runAsDaemon() {
        return runAsDaemon;
    }

    /**
     * Builds "oceanic.<key>=true" or "=false" from the value resolved in fromProperties, not the
     * raw property text.
     */
    public String getValidateSSLCertificatesProperty() {
        return "oceanic." + AgentProperty.CONTROLLER_SSL_VALIDATION.key() +
            "=" + validateSSLCertificates;
    }

    public String getRunAsDaemonProperty() {
        return "oceanic." + AgentProperty.CONTROLLER_RELAY_DAEMON.key() +
            "=" + runAsDaemon;
    }
}
