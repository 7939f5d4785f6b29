/*
 * Immutable holder for the settings used when the agent talks to a dedicated portal: one transport
 * for the controller, a second one for Elasticsearch, their credentials, trust store, index name,
 * relay settings and two HTTP flags.
 * ControllerConfiguration.parsePortalDedicatedConnectionConfiguration builds it through the
 * package-private constructor when no org id is configured.
 */
package oceanic.configuration;

import oceanic.connectivity.ElasticsearchCredentials;

/**
 * Configuration used when the agent is connecting to a Dedicated Portal installed at the user's site.
 */
public class ConnectionConfigurationPortalDedicated {
    private final HttpTransportConfiguration controllerConnection;
    /**
     * Built from the ELASTIC_SEARCH endpoint constant and the number 49200, while
     * controllerConnection comes from the PORTAL constant and 48080.
     */
    private final HttpTransportConfiguration eventsConnection;
    private final ElasticsearchCredentials elasticsearchCredentials;
    private final TrustStoreConfiguration trustStoreConfiguration;
    private final RelayConfiguration relayProperties;
    /**
     * Taken as the raw property value; nothing here checks it.
     */
    private final String indexName;
    private final boolean useJavaHttpProxy;
    /**
     * Read with getBooleanOrTrue, so unlike the SaaS Portal setting it is true when the property
     * is unset.
     */
    private final boolean useSunNetHttp;

    ConnectionConfigurationPortalDedicated(
            HttpTransportConfiguration controllerConnection,
            HttpTransportConfiguration eventsConnection,
            ElasticsearchCredentials elasticsearchCredentials,
            TrustStoreConfiguration trustStoreCofiguration,
            String indexName,
            RelayConfiguration relayProperties,
            boolean useJavaHttpProxy,
            boolean useSunNetHttp) {

        this.controllerConnection = controllerConnection;
        this.eventsConnection = eventsConnection;
        this.elasticsearchCredentials = elasticsearchCredentials;
        this.trustStoreConfiguration = trustStoreCofiguration;
        this.indexName = indexName;
        this.relayProperties = relayProperties;
        this.useJavaHttpProxy = useJavaHttpProxy;
        this.useSunNetHttp = useSunNetHttp;
    }

    public HttpTransportConfiguration getControllerConnection() {
        return controllerConnection;
    }

    public HttpTransportConfiguration getEventsConnection() {
        return eventsConnection;
    }

    public ElasticsearchCredentials getElasticsearchCredentials() {
        return elasticsearchCredentials;
    }

    public TrustStoreConfiguration getTrustStoreConfiguration() {
        return trustStoreConfiguration;
    }

    public String getIndexName() {
        return indexName;
    }

    public RelayConfiguration getRelayProperties() {
        return relayProperties;
    }

    public boolean useJavaHttpProxy() {
        return useJavaHttpProxy;
    }

    public boolean useSunNetHttp() {
        return useSunNetHttp;
    }
}
