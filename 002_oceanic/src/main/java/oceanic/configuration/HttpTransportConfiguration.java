/*
 * Turns agent properties into the pair of HTTP endpoints the agent uses to reach Portal.
 * createTransportFromProperties builds the service endpoint first. It then reads the relay flag to
 * choose between a direct transport, where both endpoints are the same object, and a relay
 * transport, where the agent instead targets a localhost endpoint on the relay port. The relay
 * port doubles as the relay marker, so useRelay and getRelayPort depend on it being null exactly
 * when no relay is used.
 */
package oceanic.configuration;

import oceanic.Messages;
import oceanic.logger.Logger;
import oceanic.properties.AgentProperties;

/**
 * Datatype, collecting a set of {@link HttpEndpointConfiguration}s that define how the agent communicates with Portal.
 * 
 * First, there are two {@link HttpEndpointConfiguration}s: the <em>service Endpoint</em> and the <em>agent target</em> endpoint.
 * The {@link #getServiceEndpoint() service endpoint} represents the actual Portal where the agent duly should send its
 * request. The {@link #getAgentTargetEndpoint() agent target endpoint}, instead, represents the target of the agent's
 * communication: this can be different in case of a relay configuration.
 */
public final class HttpTransportConfiguration {

    private final HttpEndpointConfiguration serviceEndpoint;
    private final HttpEndpointConfiguration agentTargetEndpoint;
    /**
     * Boxed so that null can mean "no relay"; it is set only by createTransportViaRelay.
     */
    private final Integer relayPort;

    static HttpTransportConfiguration createTransportFromProperties(Logger logger, AgentProperties properties, EndpointProperties endpointProperties, int defaultRelayPort)
            throws ConfigurationException {
        HttpEndpointConfiguration endpoint =
                HttpEndpointConfiguration.fromProperties(logger, properties, endpointProperties);
        // A missing or unset relay property counts as false, so the direct transport is the
        // default.
        boolean useRelay = properties.getBooleanOrFalse(endpointProperties.relay());
        if (!useRelay) {
            return HttpTransportConfiguration.createDirectTransport(endpoint);
        }
        String relayPortStr = properties.getValue(endpointProperties.relayPort());
        // A port from the properties must parse and lie in 1–65535; the default port skips
        // parsing. Both still pass validateRelayPort.
        int relayPort = relayPortStr == null ? defaultRelayPort :
                parseRelayPort(endpointProperties.label(), relayPortStr);
        return HttpTransportConfiguration.createTransportViaRelay(logger, endpointProperties.label(), endpoint, relayPort);
    }

    private HttpTransportConfiguration(HttpEndpointConfiguration endpoint, HttpEndpointConfiguration agentTargetEndpoint, Integer relayPort) {
        serviceEndpoint = endpoint;
        this.agentTargetEndpoint = agentTargetEndpoint;
        this.relayPort = relayPort;
    }

    public HttpEndpointConfiguration getServiceEndpoint() {
        return serviceEndpoint;
    }

    public HttpEndpointConfiguration getAgentTargetEndpoint() {
        return agentTargetEndpoint;
    }

    public boolean useRelay() {
        return relayPort != null;
    }

    /**
     * Call useRelay first; a direct transport has no port and throws here.
     */
    public int getRelayPort() {
        if (relayPort == null) {
            throw new IllegalStateException("Can't get relay port as relay is not configured");
        }
        return relayPort;
    }

    private static HttpTransportConfiguration createDirectTransport(final HttpEndpointConfiguration endpoint) {
        return new HttpTransportConfiguration(endpoint, endpoint, null);
    }

    private static HttpTransportConfiguration createTransportViaRelay(Logger logger, String label, final HttpEndpointConfiguration endpoint, int port)
            throws ConfigurationException {
        // This check also covers defaultRelayPort. For example, "8080" passes, "80" parses but is
        // rejected here as below 1024, and "abc" or "70000" fail earlier in parseRelayPort.
        validateRelayPort(label, port);
        // The service endpoint is kept unchanged. Only the agent's target is replaced by a
        // localhost endpoint on the relay port.
        HttpEndpointConfiguration relayEndpoint = HttpEndpointConfiguration.create(logger, label, "localhost", port, false);
        return new HttpTransportConfiguration(endpoint, relayEndpoint, port);
    }

    private static void validateRelayPort(String label, int port) throws ConfigurationException {
        if (port < 1024) {
            throw new ConfigurationException(Messages.relayPortShouldBeAbove1024(label));
        }
    }

    private static int parseRelayPort(String label, String strPort) throws ConfigurationException {
        int port;
        try {
            port = Integer.parseInt(strPort);
        } catch (NumberFormatException e) {
            throw new ConfigurationException(Messages.invalidListenPort(label, strPort));
        }
        // A number outside the TCP port range gets the same message as a non-numeric value.
        if (port < 1 || port > 65535) {
            throw new ConfigurationException(Messages.invalidListenPort(label, strPort));

        }
        return port;
    }

}
