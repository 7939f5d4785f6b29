package oceanic.relay;

import java.util.ArrayList;

import oceanic.configuration.Configuration;

/**
 * Starts a standalone relay process configured only by system properties, which are read when the
 * class loads. Unless the daemon flag is set, it first starts a watcher that halts the process
 * once its standard input ends. It then builds up to two channels, one for the controller and one
 * for Elasticsearch, each created only when its host property is set. Each channel must pass a
 * connectivity test and open a local server socket before it gets its own thread. Any failure
 * exits the process with status -1.
 */
public final class Relay {
    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case; an absent
     * property gives false.
     */
    static final boolean DEBUG = Boolean.getBoolean("oceanic.debug.mc");

    private static final String CONTROLLER_HOST = System.getProperty("oceanic.ControllerHost");
    private static final String CONTROLLER_PORT = System.getProperty("oceanic.ControllerPort");
    private static final String LOCAL_PORT = System.getProperty("oceanic.ControllerRelayPort");
    private static final boolean CONTROLLER_SECURE = Boolean.getBoolean("oceanic.ControllerSecure");
    private static final String ES_HOST = System.getProperty("oceanic.ElasticsearchHost");
    private static final String ES_PORT = System.getProperty("oceanic.ElasticsearchPort");
    private static final String ES_LOCAL_PORT = System.getProperty("oceanic.ElasticsearchRelayPort");
    private static final boolean ES_SECURE = Boolean.getBoolean("oceanic.ElasticsearchSecure");
    /**
     * Validation stays on unless the property is exactly "false" in any case, so an absent
     * property means true.
     */
    private static final boolean CONTROLLER_SSL_CERTIFICATE_VALIDATION = !"false".equalsIgnoreCase(System.getProperty("oceanic.ControllerSSLCertificateValidation"));

    private static final String TRUST_STORE = System.getProperty("oceanic.trustStore");
    private static final String TRUST_STORE_PASSWORD = System.getProperty("oceanic.trustStorePassword");

    private static final boolean SHOULD_NEVER_DIE = Boolean.getBoolean("oceanic.ControllerRelayDaemon");

    public static void main(String[] args) {
        printFlags();

        if (SHOULD_NEVER_DIE) {
            debug("Relay was configured NOT to shutdown when the starting process has ended. 'ControllerRelayDaemon' is an 'advisory' flag.");
        } else {
            ParentShutdownWatcher.start();
        }

        ArrayList<RelayChannel> relayChannels = new ArrayList<>(2);
        if (CONTROLLER_HOST != null) {
            // Once the host is set, both port properties must hold integers. A missing one makes
            // Integer.parseInt throw NumberFormatException.
            relayChannels.add(new RelayChannel(CONTROLLER_HOST, Integer.parseInt(CONTROLLER_PORT), Integer.parseInt(LOCAL_PORT),
                    CONTROLLER_SECURE, TRUST_STORE, TRUST_STORE_PASSWORD, CONTROLLER_SSL_CERTIFICATE_VALIDATION));
        }
        if (ES_HOST != null) {
            // The Elasticsearch channel reuses the same trust store and the controller's
            // certificate-validation flag.
            relayChannels.add(new RelayChannel(ES_HOST, Integer.parseInt(ES_PORT), Integer.parseInt(ES_LOCAL_PORT),
            ES_SECURE, TRUST_STORE, TRUST_STORE_PASSWORD, CONTROLLER_SSL_CERTIFICATE_VALIDATION));
        }

        for (RelayChannel channel : relayChannels) {
            boolean allOK = channel.testConnectivity();
            // The non-short-circuit &= still calls createServerSocket when the connectivity test
            // has failed.
            allOK &= channel.createServerSocket();
            if (!allOK) {
                Runtime.getRuntime().exit(-1);
            }
            Thread thread = new Thread(channel);
            // The thread inherits non-daemon status from main, so the JVM keeps running after main
            // returns.
            thread.start();
        }
    }

    private static void debug(String message) {
        if (DEBUG) {
            // The flush makes each debug line appear at once.
            Configuration.getSystemOut().println(message);
            Configuration.getSystemOut().flush();
        }
    }

    private static void printFlags() {
        // Returns early so the flag dump is not built when debug output is off.
        if (!DEBUG) {
            return;
        }

        final String indent = "\n    ";
        StringBuilder flags = new StringBuilder(1000);
        flags.append(Relay.class.getName() + " configuration:")
                .append(indent).append("oceanic.ControllerHost").append("=").append(CONTROLLER_HOST)
                .append(indent).append("oceanic.ControllerPort").append("=").append(CONTROLLER_PORT)
                .append(indent).append("oceanic.ControllerRelayPort").append("=").append(LOCAL_PORT)
                .append(indent).append("oceanic.ControllerSecure").append("=").append(CONTROLLER_SECURE)
                .append(indent).append("oceanic.ElasticsearchHost").append("=").append(ES_HOST)
                .append(indent).append("oceanic.ElasticsearchPort").append("=").append(ES_PORT)
                .append(indent).append("oceanic.ElasticsearchRelayPort").append("=").append(ES_LOCAL_PORT)
                .append(indent).append("oceanic.ElasticsearchSecure").append("=").append(ES_SECURE)
                .append(indent).append("oceanic.ControllerSSLCertificateValidation").append("=").append(CONTROLLER_SSL_CERTIFICATE_VALIDATION)
                .append(indent).append("oceanic.trustStore").append("=").append(TRUST_STORE)
                .append(indent).append("oceanic.trustStorePassword").append("=").append(TRUST_STORE_PASSWORD == null ? null : "********")
                .append(indent).append("oceanic.ControllerRelayDaemon").append("=").append(SHOULD_NEVER_DIE);
        // The trust-store password is printed only as a mask or null, never its actual value.
        debug(flags.toString());
    }
}
