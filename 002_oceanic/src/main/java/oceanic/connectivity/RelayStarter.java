/*
 * Launches a separate JVM running the Relay class from the agent jar when the controller or
 * Elasticsearch connection goes through a local relay port, then blocks until every needed relay
 * port is bound. The static entry point returns at once if neither connection uses a relay.
 * Otherwise an instance holds the configuration, checks whether the ports are already taken,
 * builds the java command line, starts the process and polls the ports. A relay counts as up only
 * when its port cannot be bound on 127.0.0.1.
 */
package oceanic.connectivity;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oceanic.configuration.HttpTransportConfiguration;
import oceanic.configuration.RelayConfiguration;
import oceanic.configuration.TrustStoreConfiguration;
import oceanic.logger.Logger;
import oceanic.relay.Relay;
import oceanic.startup.StartupSteps;
import oceanic.utils.StreamGobbler;

class RelayStarter {

    /**
     * Poll step and total budget while waiting for relay ports; startRelay(String[]) subtracts the
     * step after each sleep.
     */
    private static final int RELAY_STARTUP_SLEEP_INTERVAL_MS = 500;
    private static final int RELAY_STARTUP_SLEEP_LIMIT_MS = 30000;

    private final Logger logger;
    private final TrustStoreConfiguration trustStoreConfiguration;
    private final RelayConfiguration relayProperties;
    private final HttpTransportConfiguration controllerConfiguration;
    private final HttpTransportConfiguration elasticsearchConfiguration;
    private final String agentJarFilename;

    static void startRelay(Logger logger, TrustStoreConfiguration trustStoreConfiguration, RelayConfiguration relayProperties,
            HttpTransportConfiguration controllerConfiguration, HttpTransportConfiguration elasticsearchConfiguration, String agentJarFilename) {
        // Neither connection uses a relay, so nothing is checked or started.
        if (!controllerConfiguration.useRelay() && !elasticsearchConfiguration.useRelay()) {
            return;
        }

        RelayStarter starter = new RelayStarter(logger, trustStoreConfiguration, relayProperties, controllerConfiguration, elasticsearchConfiguration, agentJarFilename);
        starter.startup();
    }

    private RelayStarter(Logger logger, TrustStoreConfiguration trustStoreConfiguration, RelayConfiguration relayProperties,
            HttpTransportConfiguration controllerConfiguration, HttpTransportConfiguration elasticsearchConfiguration, String agentJarFilename) {
        this.logger = logger;
        this.trustStoreConfiguration = trustStoreConfiguration;
        this.relayProperties = relayProperties;
        this.controllerConfiguration = controllerConfiguration;
        this.elasticsearchConfiguration = elasticsearchConfiguration;
        this.agentJarFilename = agentJarFilename;
    }

    private boolean isControllerRelayNeeded() {
        return this.controllerConfiguration.useRelay();
    }
    
    private boolean isElasticsearchRelayNeeded() {
        return this.elasticsearchConfiguration.useRelay();
    }

    private void startup() {
        // && binds tighter than ||, so this holds when any needed relay port is already bound. In
        // daemon mode that is taken as a relay still running and startup stops; otherwise it goes
        // to StartupSteps.bootErrorAndHalt.
        if (isControllerRelayNeeded() && isRelayRunning(this.controllerConfiguration.getRelayPort())
                || isElasticsearchRelayNeeded() && isRelayRunning(this.elasticsearchConfiguration.getRelayPort())) {
            if (this.relayProperties.runAsDaemon()) {
                logger.prompt("Relay is already running.");
                return;
            }
            StartupSteps.bootErrorAndHalt(logger, "Failed to start the Relay. Required port(s) is not available");
        }

        String[] relayStartCommand = makeRelayStartCommand(this.agentJarFilename);
        startRelay(relayStartCommand);
    }

    /**
     * Builds the exec argument array, e.g. [java, -cp, /agent/home/agent.jar,
     * -Doceanic.ControllerHost=..., ..., oceanic.relay.Relay]. JVM options must precede the main
     * class, so Relay's canonical name is added last.
     */
    private String[] makeRelayStartCommand(String agentJarFilename) {
        List<String> arguments = new ArrayList<>();
        File agentJar = new File(this.relayProperties.getAgentHome(), agentJarFilename);
        arguments.add(this.relayProperties.getJavaExecutable());
        arguments.add("-cp");
        arguments.add(agentJar.getAbsolutePath());
        appendControllerParameters(arguments);
        appendElasticsearchParameters(arguments);
        // Trust store options are passed only when a trust store is configured, and the daemon
        // option only in daemon mode.
        arguments.add("-D" + this.relayProperties.getValidateSSLCertificatesProperty());
        if (this.trustStoreConfiguration.isConfigured()) {
            arguments.add("-D" + this.trustStoreConfiguration.getTrustStoreProperty());
            arguments.add("-D" + this.trustStoreConfiguration.getTrustStorePasswordProperty());
        }
        if (this.relayProperties.runAsDaemon()) {
            arguments.add("-D" + this.relayProperties.getRunAsDaemonProperty());
        }
        arguments.add("-Doceanic.debug.mc=" + logger.isDebugMC());
        arguments.add(Relay.class.getCanonicalName());
        return arguments.toArray(new String[0]);
    }

    /**
     * Adds the four controller options only when the controller uses the relay; the Elasticsearch
     * method mirrors this, so the relay gets options just for connections it serves.
     */
    private void appendControllerParameters(List<String> arguments) {
        if (!this.controllerConfiguration.useRelay()) {
            return;
        }
        arguments.add("-Doceanic.ControllerHost=" + this.controllerConfiguration.getServiceEndpoint().getHost());
        arguments.add("-Doceanic.ControllerPort=" + this.controllerConfiguration.getServiceEndpoint().getPort());
        arguments.add("-Doceanic.ControllerRelayPort=" + this.controllerConfiguration.getRelayPort());
        arguments.add("-Doceanic.ControllerSecure=" + this.controllerConfiguration.getServiceEndpoint().isSecure());
    }

    private void appendElasticsearchParameters(List<String> arguments) {
        if (!this.elasticsearchConfiguration.useRelay()) {
            return;
        }
        arguments.add("-Doceanic.ElasticsearchHost=" + this.elasticsearchConfiguration.getServiceEndpoint().getHost());
        arguments.add("-Doceanic.ElasticsearchPort=" + this.elasticsearchConfiguration.getServiceEndpoint().getPort());
        arguments.add("-Doceanic.ElasticsearchRelayPort=" + this.elasticsearchConfiguration.getRelayPort());
        arguments.add("-Doceanic.ElasticsearchSecure=" + this.elasticsearchConfiguration.getServiceEndpoint().isSecure());
    }

    private void startRelay(String[] relayCommand) {
        logger.debug("Relay command: " + describeCommand(relayCommand));
        try {
            // Each output stream goes to its own StreamGobbler thread; the flag is true for stderr
            // and follows isDebugMC for stdout.
            Process process = Runtime.getRuntime().exec(relayCommand);
            new StreamGobbler(process.getErrorStream(), "RELAY STDERR > ", true).start();
            new StreamGobbler(process.getInputStream(), "RELAY STDOUT > ", logger.isDebugMC()).start();
            // Outside daemon mode a shutdown hook destroys the child when this JVM exits; in
            // daemon mode it is left running.
            if (!this.relayProperties.runAsDaemon()) {
                addShutdownHook(process);
            }
        }
        catch (IOException relayCommandFailed) {
            StartupSteps.bootErrorAndHalt(logger, "Failed to start the Relay. " + relayCommandFailed.getMessage());
        }
        int patience = RELAY_STARTUP_SLEEP_LIMIT_MS;
        // patience is checked before each sleep: 30000 reaches 0 after 60 sleeps, which is not
        // below 0, so the limit is reported only after a 61st sleep leaves -500, about 30.5
        // seconds.
        while (!isRelayRunning()) {
            if (patience < 0) {
                StartupSteps.bootErrorAndHalt(logger, "Unable to start Relay within the time limit of 30 seconds.");
            }
            try {
                Thread.sleep(RELAY_STARTUP_SLEEP_INTERVAL_MS);
            }
            catch (InterruptedException ignore) {
            }
            patience -= RELAY_STARTUP_SLEEP_INTERVAL_MS;
        }
    }

    // Copy of the command for logging, with the trust store password masked.
    private String describeCommand(String[] relayCommand) {
        // The clone keeps the real password in the array given to exec. The match uses the exact
        // string makeRelayStartCommand built; e.g. "-Dsome.password=secret" shows as
        // "-Dsome.password=***", and an argument without '=' shows as "-D***".
        String[] shown = relayCommand.clone();
        if (this.trustStoreConfiguration.isConfigured()) {
            String passwordArgument = "-D" + this.trustStoreConfiguration.getTrustStorePasswordProperty();
            int separator = passwordArgument.indexOf('=');
            String masked = separator < 0 ? "-D***" : passwordArgument.substring(0, separator + 1) + "***";
            for (int i = 0; i < shown.length; i++) {
                if (passwordArgument.equals(shown[i])) {
                    shown[i] = masked;
                }
            }
        }
        return Arrays.toString(shown);
    }

    /**
     * True when every needed relay port is bound; a connection without a relay counts as
     * satisfied.
     */
    private boolean isRelayRunning() {
        return (!isControllerRelayNeeded() || isRelayRunning(this.controllerConfiguration.getRelayPort()))
                && (!isElasticsearchRelayNeeded() || isRelayRunning(this.elasticsearchConfiguration.getRelayPort()));
    }

    private static boolean isRelayRunning(int port) {
        /*
         * NOTE: a port that cannot be bound is assumed to be held by the relay; this check is racy.
         */

        return !available(port);
    }

    // Tries to bind the port on the loopback address to see whether it is free.
    private static boolean available(int port) {
        // Ports outside 1 to 65535 throw IllegalArgumentException instead of returning a result.
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Invalid start port: " + port);
        }

        ServerSocket ss = null;
        try {
            ss = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
            ss.setReuseAddress(true);
            return true;
        }
        catch (IOException e) {
        }
        finally {
            if (ss != null) {
                try {
                    ss.close();
                }
                catch (IOException e) {
                    /* should not be thrown */
                }
            }
        }
        return false;
    }

    /**
     * The hook calls destroy on the relay process when the JVM shuts down.
     */
    private static void addShutdownHook(final Process process) {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                process.destroy();
            }
        });
    }

}
