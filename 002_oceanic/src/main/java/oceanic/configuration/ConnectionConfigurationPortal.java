/*
 * Immutable value holder for the SaaS Portal connection settings.
 * ControllerConfiguration.parsePortalConnectionConfiguration, the only shown caller of the
 * package-private constructor, fills it once, and plain getters read it afterwards.
 */
package oceanic.configuration;

import oceanic.connectivity.aws.AwsKeys;

/**
 * Configuration used when the agent is connecting to the SaaS Portal.
 */
public class ConnectionConfigurationPortal {
    private final HttpEndpointConfiguration portalEndpoint;
    private final AwsKeys awsKeys;
    /**
     * Holds the non-blank org id whose presence made ControllerConfiguration choose the SaaS
     * Portal path.
     */
    private final String orgId;
    /**
     * Read with getBooleanOrTrue, so it is true unless the property explicitly says otherwise.
     */
    private final boolean generateAlternativeHostnames;
    /**
     * This flag and useSunNetHttp are read with getBooleanOrFalse, so both are false when the
     * property is unset.
     */
    private final boolean useJavaHttpProxy;
    private final boolean useSunNetHttp;
    /**
     * True unless the SSL validation property turns it off.
     */
    private final boolean validateServerCert;
    private final TrustStoreConfiguration trustStoreConfig;

    ConnectionConfigurationPortal(
            HttpEndpointConfiguration portalEndpoint,
            AwsKeys awsKeys,
            String orgId,
            boolean generateAlternativeHostnames,
            boolean useJavaHttpProxy,
            boolean useSunNetHttp,
            boolean validateServerCert,
            TrustStoreConfiguration trustStoreConfig) {

        this.portalEndpoint = portalEndpoint;
        this.awsKeys = awsKeys;
        this.orgId = orgId;
        this.generateAlternativeHostnames = generateAlternativeHostnames;
        this.useJavaHttpProxy = useJavaHttpProxy;
        this.useSunNetHttp = useSunNetHttp;
        this.validateServerCert = validateServerCert;
        this.trustStoreConfig = trustStoreConfig;
    }

    public HttpEndpointConfiguration getPortalEndpoint() {
        return portalEndpoint;
    }

    public AwsKeys getAwsKeys() {
        return awsKeys;
    }

    public String getOrgId() {
        return orgId;
    }

    public boolean shouldGenerateAlternativeHostnames() {
        return generateAlternativeHostnames;
    }

    public boolean useJavaHttpProxy() {
        return useJavaHttpProxy;
    }

    public boolean useSunNetHttp() {
        return useSunNetHttp;
    }

    public boolean validateServerCert() {
        return validateServerCert;
    }

    public TrustStoreConfiguration getTrustStoreConfig() {
        return trustStoreConfig;
    }
}
