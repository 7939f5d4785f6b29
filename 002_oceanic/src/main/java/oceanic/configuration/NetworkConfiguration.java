/*
 * Holds exactly one of two connection configurations, chosen by which constructor was used; the
 * other field stays null. Callers test usesPortal or usesPortalDedicated before calling the
 * matching getter, because asking for the absent configuration throws IllegalStateException.
 */
package oceanic.configuration;

public class NetworkConfiguration {

    private final ConnectionConfigurationPortal portalConfiguration;
	private final ConnectionConfigurationPortalDedicated connectionConfigurationPortalDedicated;
    
    NetworkConfiguration(final ConnectionConfigurationPortal portalConfiguration) {
        this.portalConfiguration = portalConfiguration;
        this.connectionConfigurationPortalDedicated = null;
    }

	NetworkConfiguration(final ConnectionConfigurationPortalDedicated connectionConfigurationPortalDedicated) {
		this.portalConfiguration = null;
		this.connectionConfigurationPortalDedicated = connectionConfigurationPortalDedicated;
	}
    
	public boolean usesPortal() {
        return portalConfiguration != null;
    }

    boolean usesPortalDedicated() {
        return connectionConfigurationPortalDedicated != null;
    }
    
    public ConnectionConfigurationPortal getPortalConfiguration() {
        // Ensures a caller never gets back a null configuration by mistake: the wrong mode fails
        // loudly instead.
        if (!usesPortal()) {
            throw new IllegalStateException("Configuration is not using portal");
        }
        return portalConfiguration;
    }

    public ConnectionConfigurationPortalDedicated getPortalDedicatedConfiguration() {
        if (!usesPortalDedicated()) {
            throw new IllegalStateException("Configuration is not using Portal");
        }
        return connectionConfigurationPortalDedicated;
    }
}
