/*
 * Validated, immutable host, port and secure flag for one HTTP endpoint. Values come either
 * directly through create or through fromProperties, which reads them with the keys an
 * EndpointProperties constant names. Both routes end in create, which checks host and port before
 * the object exists, so an instance never holds a blank host, a host with a scheme, or a port
 * outside 1–65535.
 */
package oceanic.configuration;

import oceanic.Messages;
import oceanic.logger.Logger;
import oceanic.properties.AgentProperties;
import oceanic.utils.StringUtils;

/**
 * Holds configuration properties, that are commmon to all HTTP endpoints: host, port, secure
 */
public final class HttpEndpointConfiguration {
    private final String label;
    private final String host;
    private final int port;
    private final boolean isSecure;

    public static HttpEndpointConfiguration create(Logger logger, String label, final String host, int port, final boolean isSecure)
            throws ConfigurationException {
        validateHost(label, host);
        validatePortRange(label, port);
        // Logged at config level: a secure "Web Portal" endpoint at example.org and port 443 gives
        // "Https Web Portal endpoint configuration: example.org:443".
        logger.config("Http" + (isSecure ? "s " : " ") + label + " endpoint configuration: " + host + ":" + port);
        return new HttpEndpointConfiguration(label, host, port, isSecure);
    }

    static HttpEndpointConfiguration fromProperties(Logger logger, final AgentProperties properties, final EndpointProperties endpointProperties)
        throws ConfigurationException {
        String strPort = properties.getValue(endpointProperties.port());
        // The port is parsed before the host is checked, so when both are missing the port error
        // is reported. Secure defaults to true.
        int port = parsePort(endpointProperties.label(), strPort);
        return create(logger,
                endpointProperties.label(),
                properties.getValue(endpointProperties.host()),
                port,
                properties.getBooleanOrTrue(endpointProperties.secure()));
    }

    private HttpEndpointConfiguration(String label, final String host, int port, final boolean isSecure) {
        this.label = label;
        this.host = host;
        this.port = port;
        this.isSecure = isSecure;
    }

    public String getLabel() {
        return label;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return isSecure;
    }

    /**
     * Blank and non-numeric input get different messages. The range is not checked here, so "0" or
     * "70000" pass and are rejected by validatePortRange.
     */
    static int parsePort(String label, String strPort) throws ConfigurationException {
        if (StringUtils.isBlank(strPort)) {
            throw new ConfigurationException(Messages.endpointPortNotSpecified(label));
        }
        try {
            return Integer.parseInt(strPort);
        } catch (NumberFormatException e) {
            throw new ConfigurationException(Messages.endpointInvalidPort(label));
        }
    }

    private static void validateHost(String label, final String host) throws ConfigurationException {
        if (StringUtils.isBlank(host)) {
            throw new ConfigurationException(Messages.endpointHostNotSpecified(label));
        }

        String hostLowerCase = host.toLowerCase();
        if (hostLowerCase.startsWith("http:") || hostLowerCase.startsWith("https:") || hostLowerCase.contains("://")) {
            throw new ConfigurationException(Messages.endpointHostShouldNotSpecifyProtocol(label));
        }
    }

    private static void validatePortRange(String label, int port) throws ConfigurationException {
        if (port < 1 || port > 65535) {
            throw new ConfigurationException(Messages.endpointInvalidPort(label));
        }
    }
}
