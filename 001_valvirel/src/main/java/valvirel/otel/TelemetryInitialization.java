/*
 * Turns agent options into a TelemetryConfig and hands it to OpenTelemetry.initialize.
 * createConfig returns null when telemetry is off, when the endpoint is blank, or when a relative
 * endpoint has no controller host to resolve against. Otherwise it resolves the endpoint and fills
 * in fixed service and host resource attributes. It then layers user attributes, excluded metrics
 * and the flush interval on top.
 */
package valvirel.otel;

import java.io.IOException;
import java.util.UUID;

import valvirel.core.MessagesWhitelabel;
import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.OceanicJarAgentConfig;
import valvirel.core.env.JarManifestHelper;
import valvirel.core.env.OSInfo;
import valvirel.core.utils.StringUtils;

public class TelemetryInitialization {
    private static final String SERVICE_NAME_KEY = "service.name";
    private static final String SERVICE_NAME_VALUE = "oceanic-agent";
    private static final String SERVICE_VARIANT_KEY = "service.variant";
    private static final String SERVICE_VENDOR_KEY = "service.vendor";
    private static final String HOST_OS_NAME_KEY = "host.os.name";
    private static final String HOST_JAVA_VM_NAME_KEY = "host.java.vm.name";
    private static final String HOST_JAVA_VM_VENDOR_KEY = "host.java.vm.vendor";
    private static final String HOST_JAVA_VM_VERSION_KEY = "host.java.vm.version";
    private static final String HOST_JAVA_VERSION_KEY = "host.java.version";
    private static final String DEPLOYMENT_ENVIRONMENT_NAME_KEY = "deployment.environment.name";
    private static final String DEPLOYMENT_ENVIRONMENT_NAME_VALUE = "default";
    private static final String SERVICE_INSTANCE_ID_KEY = "service.instance.id";
    private static final String SERVICE_VERSION_KEY = "service.version";

    /**
     * The config may be null when telemetry is disabled or the endpoint can't be resolved; it is
     * passed through as is.
     */
    public static void initializeTelemetry(AgentOptions options, String serviceVariant) {
        OpenTelemetry.initialize(createConfig(options, serviceVariant));
    }

    /**
     * Uses an empty service variant, so the service.variant attribute is still set, to an empty
     * string.
     */
    static TelemetryConfig createConfig(AgentOptions options) {
        return createConfig(options, "");
    }

    static TelemetryConfig createConfig(AgentOptions options, String serviceVariant) {
        boolean telemetryEnabled = options.get(OceanicJarAgentConfig.TELEMETRY_ENABLED).getValue();
        String endpoint = options.get(OceanicJarAgentConfig.TELEMETRY_ENDPOINT).getValue();
        if (!telemetryEnabled || StringUtils.isBlank(endpoint)) {
            return null;
        }

        // An endpoint starting with a slash is a path on the controller. Scheme, host, optional
        // port and path are joined in that order, so secure on, port 8443 and path /otel give
        // https, then the host, then :8443, then /otel.
        if (endpoint.startsWith("/")) {
            String controllerHost = options.get(OceanicJarAgentConfig.MC_CONTROLLER_HOST).getValue();
            if (StringUtils.isBlank(controllerHost)) {
                return null;
            }
            int controllerPort = options.get(OceanicJarAgentConfig.MC_CONTROLLER_PORT).getValue();
            boolean controllerSecure = options.get(OceanicJarAgentConfig.MC_CONTROLLER_SECURE).getValue();
            // Port 0 means no port suffix, which leaves the scheme's default port.
            String portSuffix = controllerPort == 0 ? "" : ":" + controllerPort;
            String scheme = controllerSecure ? "https://" : "http://";

            endpoint = scheme + controllerHost + portSuffix + endpoint;
        }

        TelemetryConfig config = new TelemetryConfig(endpoint);

        config.setTracingEnabled(options.get(OceanicJarAgentConfig.TELEMETRY_TRACING_ENABLED).getValue());

        config.addResourceAttribute(SERVICE_NAME_KEY, SERVICE_NAME_VALUE);
        config.addResourceAttribute(SERVICE_VARIANT_KEY, serviceVariant);
        config.addResourceAttribute(SERVICE_VENDOR_KEY, MessagesWhitelabel.AGENT_NAME);
        // A fresh random id on each call, so every config identifies a separate instance.
        config.addResourceAttribute(SERVICE_INSTANCE_ID_KEY, UUID.randomUUID().toString());
        config.addResourceAttribute(SERVICE_VERSION_KEY, getVersion());
        config.addResourceAttribute(HOST_OS_NAME_KEY, OSInfo.getHostInfo().name());
        // Missing system properties are recorded as <unknown> rather than left out.
        config.addResourceAttribute(HOST_JAVA_VM_NAME_KEY, System.getProperty("java.vm.name", "<unknown>"));
        config.addResourceAttribute(HOST_JAVA_VM_VENDOR_KEY, System.getProperty("java.vm.vendor", "<unknown>"));
        config.addResourceAttribute(HOST_JAVA_VM_VERSION_KEY, System.getProperty("java.vm.version", "<unknown>"));
        config.addResourceAttribute(HOST_JAVA_VERSION_KEY, System.getProperty("java.version", "<unknown>"));
        config.addResourceAttribute(DEPLOYMENT_ENVIRONMENT_NAME_KEY, DEPLOYMENT_ENVIRONMENT_NAME_VALUE);

        // User-supplied key=value entries come after the defaults, so an entry with the same key
        // overwrites the default. Splitting only at the first '=' keeps any later ones in the
        // value: a=b=c gives key a and value b=c, k= gives an empty value, and an entry with no
        // '=' is skipped.
        String[] resourceAttributes = options.get(OceanicJarAgentConfig.TELEMETRY_RESOURCE_ATTRIBUTES).getValue();
        for (String resourceAttribute : resourceAttributes) {
            String[] parts = resourceAttribute.split("=", 2);
            if (parts.length >= 2) {
                config.addResourceAttribute(parts[0], parts[1]);
            }
        }

        config.setExcludedMetrics(options.get(OceanicJarAgentConfig.TELEMETRY_EXCLUDED_METRICS).getValue());
        config.setFlushIntervalSeconds(options.get(OceanicJarAgentConfig.TELEMETRY_FLUSH_INTERVAL_SECONDS).getValue());

        return config;
    }

    /**
     * Falls back to unknown, without angle brackets, if reading the manifest throws IOException.
     */
    private static String getVersion() {
        try {
            return JarManifestHelper.getImplementationVersion();
        } catch (IOException e) {
            return "unknown";
        }
    }
}
