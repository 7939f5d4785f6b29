package oceanic.properties;

/**
 * The agent properties the agent reads itself. Each is given as {@code oceanic.<key>} (or the legacy
 * {@code com.waratek.<key>}), as a system property or in the properties file.
 */
public enum AgentProperty {
    OCEANIC_PROPERTIES("OceanicProperties"),
    WARATEK_PROPERTIES("WaratekProperties"),
    SHARED_PROPERTIES("SharedProperties"),
    SHOW_START("ShowStart"),
    HIDE_START("HideStart"),
    CONSOLE_LOG("ConsoleLog", true),
    DEBUG_MC("debug.mc"),
    DEBUG_TRANSPORT_FILE("debug.transport.file", true),
    PROBE_JAVA_VM("ProbeJavaVM"),
    APIP_FOLDER("apip.folder", true),
    APIP_DISCOVERY_DELAY("apip.discovery.delay"),
    JASYPT_ENCRYPTOR_ALGORITHM("algorithm"),
    RULES_LOCAL("rules.local", true),
    USE_SYSTEM_COMPILER("UseSystemCompiler"),
    AGENT_NAME("agent.name"),

    CONTROLLER_PRESENT("ControllerPresent"),
    CONTROLLER_HOST("ControllerHost"),
    CONTROLLER_HOST_ALTERNATIVES("ControllerHostAlternatives"),
    CONTROLLER_PORT("ControllerPort"),
    CONTROLLER_SECURE("ControllerSecure"),
    CONTROLLER_SSL_VALIDATION("ControllerSSLCertificateValidation"),
    CONTROLLER_KEY("ControllerKey"),
    CONTROLLER_UNAVAILABLE_ACTION("ControllerUnavailableAction"),
    CONTROLLER_RELAY("ControllerRelay"),
    CONTROLLER_RELAY_DAEMON("ControllerRelayDaemon"),
    CONTROLLER_RELAY_JAVA_PATH("ControllerRelayJavaPath"),
    CONTROLLER_RELAY_PORT("ControllerRelayPort"),
    NODE_ID("NodeId"),
    NODE_PASSWORD("NodePassword"),
    ORG_ID("OrgId"),
    TRUST_STORE("trustStore", true),
    TRUST_STORE_PASSWORD("trustStorePassword"),
    USE_JAVA_HTTP_PROXY("UseJavaHttpProxy"),
    USE_SUN_NET_HTTP("UseSunNetHttp"),
    AWS_ACCESS_KEY("accessKey"),
    AWS_SECRET_KEY("secretKey"),
    AWS_REGION("region"),

    ELASTICSEARCH_PRESENT("ElasticsearchPresent"),
    ELASTICSEARCH_HOST("ElasticsearchHost"),
    ELASTICSEARCH_PORT("ElasticsearchPort"),
    ELASTICSEARCH_SECURE("ElasticsearchSecure"),
    ELASTICSEARCH_INDEX("ElasticsearchIndex"),
    ELASTICSEARCH_KEY("ElasticsearchKey"),
    ELASTICSEARCH_USERNAME("ElasticsearchUsername"),
    ELASTICSEARCH_PASSWORD("ElasticsearchPassword"),
    ELASTICSEARCH_RELAY("ElasticsearchRelay"),
    ELASTICSEARCH_RELAY_PORT("ElasticsearchRelayPort"),

    IAST_FINDINGS_URL("IastFindingsUrl"),
    IAST_USERNAME("IastUserName"),
    IAST_TOKEN("IastToken"),
    IAST_ORGANISATION_ID("IastOrgId"),
    IAST_EVENTS_FILE("IastEventsFile", true);

    private final String key;
    private final boolean path;

    AgentProperty(String key) {
        this(key, false);
    }

    AgentProperty(String key, boolean path) {
        this.key = key;
        this.path = path;
    }

    /** The name without prefix, e.g. {@code ControllerHost}. */
    public String key() {
        return key;
    }

    /** A relative path value is taken relative to the folder of where it was given. */
    boolean isPath() {
        return path;
    }
}
