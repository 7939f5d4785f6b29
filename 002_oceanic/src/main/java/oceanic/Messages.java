/*
 * Builds the agent's user-facing log, warning and exception texts, both as constants and as small
 * static formatters. Most of them take the product name from MessagesWhitelabel.AGENT_NAME, so the
 * displayed name is set in one place. AGENT_NAME is assigned in a static block rather than being a
 * compile-time constant, so reading it here first triggers MessagesWhitelabel's class
 * initialization. The formatters only join their arguments into fixed wording and validate
 * nothing. A null argument shows as "null" in concatenation, but would throw where a method is
 * called on it, such as label(), key(), longName(), getPath() or getMessage().
 */
package oceanic;

import java.io.File;
import java.io.IOException;

import oceanic.portal.PortalApi;
import oceanic.portal.PortalMode;
import oceanic.properties.AgentProperty;
import oceanic.properties.PropertyValue;

public final class Messages {

    private Messages() {
    }

    /**
     * UNSUPPORTED_STARTUP_ORDER_EXCEPTION is the text thrown by both containers' agentmain.
     */
    public static final String
        ERROR_PREFIX = MessagesWhitelabel.AGENT_NAME + " error: ",
        WARNING_PREFIX = MessagesWhitelabel.AGENT_NAME + " warning: ",
        DEBUG_PREFIX = "DEBUG exception: ",
        UNSUPPORTED_STARTUP_ORDER_EXCEPTION =  MessagesWhitelabel.AGENT_NAME + " must be loaded at JVM startup."
    ;

    public static final String
        LABEL_CONTROLLER = "Controller",
        LABEL_PORTAL = "Portal",
        LABEL_ELASTICSEARCH = "Elasticsearch",
        LABEL_WEB_PORTAL = "Web Portal",

        UNKNOWN_ERROR = "Unknown Oceanic Error",
        API_DISCOVERY_THREAD_NAME = MessagesWhitelabel.AGENT_NAME + " API Discovery",
        INSTANCE_PROPERTIES_FILENAME_PREFIX =  "instance"
    ;

    /**
     * Takes its wording from the PortalMode, so registration and retry messages name whichever
     * portal that mode describes.
     */
    private static String label(PortalMode portalMode) {
        return portalMode.label();
    }

    /**
     * Chooses between two fixed labels: true gives LABEL_WEB_PORTAL and false gives LABEL_PORTAL;
     * only unableToFetchConfig uses it.
     */
    private static String label(boolean isPortal) {
        return isPortal? LABEL_WEB_PORTAL : LABEL_PORTAL;
    }

    public static final String JDK_7_MINUS_TLS_V_1_2_ENFORCED = MessagesWhitelabel.AGENT_NAME + " connections to "
        + Messages.LABEL_WEB_PORTAL + " will utilize " + "TLSv1.2";

    public static final String TLS_V_1_2_NOT_SUPPORTED = "This JDK does not support " + "TLSv1.2" ;


    /**
     * Example: option "host" gives: Startup option "host" was not provided. This configuration is
     * most likely invalid.
     */
    public static String notSpecifiedOption(String option) {
        return "Startup option \"" + option + "\" was not provided. This configuration is most likely invalid.";
    }

    public static String newInstanceMessage(PortalMode portalMode){
        return MessagesWhitelabel.AGENT_NAME + " info: New Instance detected. Registering with " + label(portalMode) + " ...";
    }

    public static String newInstanceAwaitingRules(PortalMode portalMode){
        return MessagesWhitelabel.AGENT_NAME +" info: Instance awaiting configuration update from " + label(portalMode) + ".";
    }

    public static final String NEW_INSTANCE_APPLIER_RULES =
           MessagesWhitelabel.AGENT_NAME +" info: Security Rules received and applied.";

    public static final String WARN_RELAY_ALREADY_RUNNING = "Relay is already running.";

    public static final String ENCRYPTION_OPERATION_IS_NOT_POSSIBLE = "Encryption operation is not possible. (Bad input or parameters)";

    public static final String WEB_PORTAL_INVALID_PORT = LABEL_WEB_PORTAL + " is not configured correctly. Invalid port is specified.";

    /**
     * Tells the user that a reconnect will follow; the text itself schedules nothing.
     */
    public static String controllerUnavailableRetry(PortalMode portalMode) {
        return MessagesWhitelabel.AGENT_NAME + " info: " + label(portalMode) + " is unavailable at present. Instance will try to reconnect later.";
    }

    public static String failedToCreateInstanceFile(String path) {
        return "Failed to create instance configuration file " + path;
    }


    public static final String fileLoggerOutputMisconfigured(PropertyValue pv) {
        return "There is a problem with the path specified in property \"" + pv.longName() + "\"";
    }

    public static final String instanceConfigurationShouldBeFile(String src) {
        return src + " is a directory. Instance configuration is incorrect.";
    }

    public static String elasticSearchNotConfigured() {
        return LABEL_ELASTICSEARCH +  " is not configured.";
    }

    /**
     * The %s for e renders it through toString, so the text carries the exception class as well as
     * its message.
     */
    public static String portalConnectionExceptionMessage(String label, IOException e) {
        return String.format("%s is unable to contact %s: %s", MessagesWhitelabel.AGENT_NAME, label, e);
    }

    /**
     * The flag names come from AgentProperty.key(), so renaming a property key also changes these
     * messages.
     */
    public static final String
        AWS_ACCESS_KEY_IS_MANDATORY = "When using " + LABEL_WEB_PORTAL + " flag " + AgentProperty.AWS_ACCESS_KEY.key() + " is mandatory.",
        AWS_SECRET_KEY_IS_MANDATORY = "When using " + LABEL_WEB_PORTAL + " flag " + AgentProperty.AWS_SECRET_KEY.key() + " is mandatory.",
        UNABLE_TO_SET_CONFIG_FILES_EXCEPTION_MESSAGE = MessagesWhitelabel.AGENT_NAME + " was unable to correctly set the configuration files.",
        UNABLE_TO_READ_ARMR_VERSION_INFO = "Unable to provide ARMR version information",
        EVENTS_DELIVERY_TO_PORTAL_FAILED = "Security event delivery to " + LABEL_WEB_PORTAL+" failed.",
        FAILED_GET_JVM_ARGUMENTS = "Failed to get JVM arguments"
    ;

    public static String startingProduct() {
        return "Starting " + MessagesWhitelabel.AGENT_NAME;
    }

    public static final String unableToReadManifest(File jar) {
        return "Unable to read MANIFEST.MF file from " + jar.getPath();
    }

    public static String jsonDecodingFailed(String cause) {
        return "JSON decoding failed. " + cause;

    }

    /**
     * Example: eventsDeliveryFailed(10, 7) ends with "Events count=10 Elasticsearch received=7".
     */
    public static String eventsDeliveryFailed(int eventsCount, int rcv) {
        return "Security event delivery to " + LABEL_ELASTICSEARCH + " failed. Events count=" + eventsCount + " " +
            "Elasticsearch received=" + rcv;
    }

    /**
     * Both JSON texts are embedded in quotes without escaping, so quotes inside them show as they
     * are.
     */
    public static String eventsDeliveryFailed(String json, String receivedJson) {
        return "Security event delivery to " + LABEL_ELASTICSEARCH + " failed. Event: \"" + json + "\" " +
            "Elasticsearch failed with error: \"" + receivedJson + "\"";
    }

    public static final String errorPreparingSslSocketFactory(String err) {
        return "Error while preparing SSLSocketFactory. " + err;
    }

    public static final String encryptionOperationFailed(String err) {
        return "Encryption operation failed. " + err ;
    }

    public static String connectionNotConfiguredCorrectly(String label) {
        return "\"" + label + "\" is not configured correctly." + " Connection will not be secure despite having custom trust store defined.";
    }

    public static String endpointPortNotSpecified(String label) {
        return label + " is not configured correctly. Port is not specified.";
    }

    public static String endpointInvalidPort(String label) {
        return label + " is not configured correctly. Invalid port is specified.";
    }

    public static String endpointHostNotSpecified(String label) {
        return label + " is not configured correctly. Host is not specified.";
    }

    public static String endpointHostShouldNotSpecifyProtocol(String label) {
        return label + " host parameter should not specify the protocol.";
    }

    /**
     * Only the wording states the above-1024 rule; the port check itself happens in the caller.
     */
    public static String relayPortShouldBeAbove1024(String label) {
        return label + " is not configured correctly. Relay port number should be above 1024.";
    }

    public static String invalidListenPort(String label, String port) {
        return label + " is not configured correctly. Specified listen port: '" + port + "' is invalid.";
    }

    public static String warnConsoleLogInitialization(Exception e) {
        return "Console log file initialization failed: " + e;
    }

    /**
     * Example: isPortal true and cause "timeout" give "Unable to update <agent name> configuration
     * from Web Portal: timeout".
     */
    public static String unableToFetchConfig(boolean isPortal, String cause) {
        return "Unable to update " + MessagesWhitelabel.AGENT_NAME + " configuration from " + label(isPortal) + ": " + cause;
    }

    public static String newInstanceId(String id) {
        return MessagesWhitelabel.AGENT_NAME +" info: Registration successful. Assigned Instance id: " + id + ".";
    }

    /**
     * Portal mode ends with "Visit Web Portal."; otherwise it ends with "Visit Portal at <url>
     * ...", so portalUrl appears only in the second form.
     */
    public static String instanceNeedAcknowledge(boolean isPortalMode, String portalUrl) {
        return MessagesWhitelabel.AGENT_NAME +" info: Instance awaiting authorization. Visit " +
            (isPortalMode ? LABEL_WEB_PORTAL+"." : LABEL_PORTAL+" at " + portalUrl + " ...");
    }

    /**
     * If e carries no message, getMessage returns null and the text ends with "null".
     */
    public static String warnFailedToGetPid(Throwable e, String defaultPid) {
        return "Failed to get PID for log file(s), setting it to " + defaultPid + " " + e.getMessage();
    }

    public static String transportDebugSessionStarted(String pid) {
        return "New transport debug session started for PID: " + pid;
    }

    public static String eventsConnectivityTestFailed(String cause) {
        return "Connectivity test failed. " + cause;
    }

    public static String invalidCharacterInIndexName(String name) {
        return "Configured elasticsearch index name '" + name + "' contains invalid characters";
    }

    public static String selectedControllerApi(String label, PortalApi api) {
        return "Configured " + label + " in " + api.getLabel();
    }

    public static String unusedProperty(AgentProperty prop) {
        return MessagesWhitelabel.AGENT_NAME + " property '" + prop.key() + "' is specified, but not required in this configuration.";
    }

    /**
     * These three use portalMode.portalLabel() rather than label(portalMode), so their wording can
     * differ from the registration and retry messages.
     */
    public static String registrationWasNotCompletedExceptionMessage(PortalMode portalMode) {
        return  MessagesWhitelabel.AGENT_NAME + " registration was not completed on the " + portalMode.portalLabel();
    }

    public static String invalidCredentialsExceptionMessage(PortalMode portalMode) {
        return "Invalid credentials. " + portalMode.portalLabel() + " was unable to authorize this Instance";
    }

    public static String controllerUnreachableExceptionMessage(PortalMode portalMode, String url) {
        return portalMode.portalLabel() + " unreachable at " + url;
    }

    public static String failedToGetVMArguments(Exception e) {
        return "Failed to get JVM arguments: " + e.getMessage();
    }

    /**
     * The text covers both a missing file and an unreadable one, because the caller does not tell
     * them apart.
     */
    public static String invalidAgentPropertiesFile(String fileName, AgentProperty property) {

        return MessagesWhitelabel.AGENT_NAME + " properties file \"" + fileName +"\" defined by property \""+ property.key() +"\" does not exist or is inaccessible.";

    }

    public static String failedToLoadTrampolines(File trampolinesFile, Throwable e) {
        return  "Failed to load trampolines from " +  trampolinesFile + ": " + e;
    }

    /**
     * Example: limit 5 gives "Number of instances that share properties file exceeds a limit of
     * 5".
     */
    public static String sharedPropertiesLimit(int limit) {
        return "Number of instances that share properties file exceeds a limit of " + limit;
    }

    /**
     * Package-private, so only package callers can use it; Container calls it when opening module
     * packages fails.
     */
    static String failedToInitializeModuleSystem(Throwable e) {
        return "Failed to initialize module system: " + e;
    }

    /**
     * Reports a fallback: both the requested algorithm and the one used instead appear in the
     * text.
     */
    public static String failedToInitializeEncryption(String algoRequested, String algoSelected) {
        return "Failed to initialize Encryption to use " + algoRequested + ", will use "+ algoSelected + " instead.";
    }
}
