/*
 * Declares the agent's startup option keys as public static final constants, each built by a
 * FixedOptionKey factory from a property key and a default and tagged with a Feature group.
 * OptionDescriptor.discoverConstants finds these fields by reflection and records each key's
 * Feature tag and Deprecated marker in a descriptor. Because every key here is a FixedOptionKey,
 * the values they parse hold one source and value and take no reload listeners. Text that fails to
 * parse falls back to the default written beside each key.
 */
package valvirel.core.agent.config;

import static valvirel.core.agent.config.FixedOptionKey.fixedBool;
import static valvirel.core.agent.config.FixedOptionKey.fixedInteger;
import static valvirel.core.agent.config.FixedOptionKey.fixedString;
import static valvirel.core.agent.config.FixedOptionKey.fixedStringArray;

import valvirel.core.config.FlagFeature;

public class OceanicJarAgentConfig {
    /**
     * Launcher-group string key; the string parser takes the text verbatim, so any text, including
     * surrounding whitespace, becomes the value untrimmed.
     */
    public static final @Feature(feature = FlagFeature.LAUNCHER)              FixedOptionKey<String>
            WARATEK_PROPERTIES                    = fixedString           ("WaratekProperties",                   "");

    public static final @Feature(feature = FlagFeature.LAUNCHER)              FixedOptionKey<String>
            OCEANIC_PROPERTIES                    = fixedString           ("OceanicProperties",                   "");

    /**
     * Boolean keys accept only "true" or "false", in any letter case; other text such as "1" or
     * "on" leaves this value at its default of false.
     */
    public static final @Feature(feature = FlagFeature.LAUNCHER)              FixedOptionKey<Boolean>
            SHARED_PROPERTIS                      = fixedBool             ("SharedProperties",                    false);

    public static final @Feature(feature = FlagFeature.LAUNCHER)              FixedOptionKey<Boolean>
            PRINT_FLAGS_FINAL                     = fixedBool             ("PrintFlagsFinal",                     false);

    public static final @Feature(feature = FlagFeature.LAUNCHER)              FixedOptionKey<Boolean>
            SHOW_START                            = fixedBool             ("ShowStart",                           false);

    public static final @Feature(feature = FlagFeature.LAUNCHER)              FixedOptionKey<Boolean>
            DEBUG_MCLOG                           = fixedBool             ("debug.mc",                            false);


    /**
     * Debug-logging group keys; a descriptor built from these carries DEBUG_LOGGING instead of the
     * AGENT fallback used for untagged fields.
     */
    public static final @Feature(feature = FlagFeature.DEBUG_LOGGING)         FixedOptionKey<String>
            AGENT_DEBUG_FILE                      = fixedString           ("debug.transport.file",                "");

    public static final @Feature(feature = FlagFeature.DEBUG_LOGGING)         FixedOptionKey<String>
            APIP_FOLDER                           = fixedString           ("apip.folder",                         "");

    /**
     * Parsed with Integer.decode, so "0x10" gives 16 and "010" gives octal 8, while "ten" falls
     * back to 0.
     */
    public static final @Feature(feature = FlagFeature.DEBUG_LOGGING)         FixedOptionKey<Integer>
            APIP__DISCOVERY_DELAY                 = fixedInteger          ("apip.discovery.delay",                0);


    /**
     * Portal-group keys start here. String keys such as this one keep the configured text exactly;
     * the default is substituted only when the parser returns null, which only null input causes.
     */
    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            MC_CONTROLLER_HOST                    = fixedString           ("ControllerHost",                      "");

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            MC_CONTROLLER_UNAVAILABLE_ACTION      = fixedString           ("ControllerUnavailableAction",         "");

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<Boolean>
            PROPERTY_CONTROLLER_HOST_ALTERNATIVES = fixedBool             ("ControllerHostAlternatives",          false);

    /**
     * A port entry such as "8O80" fails decoding and quietly becomes 0, tagged with the source
     * that supplied the bad text.
     */
    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<Integer>
            MC_CONTROLLER_PORT                    = fixedInteger          ("ControllerPort",                      0);

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<Boolean>
            MC_CONTROLLER_SECURE                  = fixedBool             ("ControllerSecure",                    false);

    /**
     * One of the few boolean keys that default to true. Since unrecognised text falls back to the
     * default, "no" or "0" still leave it true; only "false" turns it off.
     */
    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<Boolean>
            MC_CONTROLLER_SSL_CERT_VALIDATION     = fixedBool             ("ControllerSSLCertificateValidation",  true);

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            MC_CONTROLLER_KEY                     = fixedString           ("ControllerKey",                       "");

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<Boolean>
            MC_CONTROLLER_RELAY_DAEMON            = fixedBool             ("ControllerRelayDaemon",               false);

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<Boolean>
            MC_CONTROLLER_RELAY                   = fixedBool             ("ControllerRelay",                     false);

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            MC_CONTROLLER_RELAY_JAVA              = fixedString           ("ControllerRelayJavaPath",             "");

    /**
     * Declared as a string, so the text is stored without any numeric check, unlike the integer
     * port keys below.
     */
    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            MC_CONTROLLER_RELAY_PORT              = fixedString           ("ControllerRelayPort",                 "48080");

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<Boolean>
            MC_ELASTICSEARCH_RELAY                = fixedBool             ("ElasticsearchRelay",                  false);

    /**
     * Integer default 49200; a malformed value such as "49,200" fails decoding and reverts to it.
     */
    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<Integer>
            MC_ELASTICSEARCH_RELAY_PORT           = fixedInteger          ("ElasticsearchRelayPort",              49200);

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            MC_NODE_ID                            = fixedString           ("NodeId",                              "");

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            MC_NODE_PASSWORD                      = fixedString           ("NodePassword",                        "");

    /**
     * Tagged LAUNCHER although placed among portal keys; discoverConstants reads the annotation,
     * not the position, to set the group.
     */
    public static final @Feature(feature = FlagFeature.LAUNCHER)              FixedOptionKey<String>
            CONSOLE_LOG                           = fixedString           ("ConsoleLog",                          "");

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            TRUST_STORE                           = fixedString           ("trustStore",                          "");

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            TRUST_STORE_PASSWORD                  = fixedString           ("trustStorePassword",                  "");

    /**
     * Defaults to true, so, as with the certificate-validation key above, only a literal "false"
     * in any case turns it off.
     */
    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<Boolean>
            ELASTICSEARCH_PRESENT                 = fixedBool             ("ElasticsearchPresent",                true);

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            ELASTICSEARCH_HOST                    = fixedString           ("ElasticsearchHost",                   "");

    /**
     * Default 9200; a negative text such as "-1" decodes and is kept, since no range check is
     * applied.
     */
    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<Integer>
            ELASTICSEARCH_PORT                    = fixedInteger          ("ElasticsearchPort",                   9200);

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<Boolean>
            ELASTICSEARCH_SECURE                  = fixedBool             ("ElasticsearchSecure",                 false);

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            ELASTICSEARCH_INDEX                   = fixedString           ("ElasticsearchIndex",                  "");

    /**
     * The Deprecated marker is read at runtime by OptionDescriptor.discoverConstants, which gives
     * this key's descriptor deprecated true; parsing is unchanged.
     */
    @Deprecated
    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            ELASTICSEARCH_KEY                     = fixedString           ("ElasticsearchKey",                    "");

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            ELASTICSEARCH_USERNAME                = fixedString           ("ElasticsearchUsername",               "");

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            ELASTICSEARCH_PASSWORD                = fixedString           ("ElasticsearchPassword",               "");

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<Boolean>
            USE_JAVA_HTTP_PROXY                   = fixedBool             ("UseJavaHttpProxy",                    false);

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<Boolean>
            USE_SUN_NET_HTTP                      = fixedBool             ("UseSunNetHttp",                       false);

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            AGENT_NAME                            = fixedString           ("agent.name",                          "");

    /**
     * These string keys apply no validation or trimming; whatever text a source provides becomes
     * the value.
     */
    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            AWS_ACCESS_KEY                        = fixedString           ("accessKey",                           "");

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            AWS_SECRET_KEY                        = fixedString           ("secretKey",                           "");

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            AWS_REGION                            = fixedString           ("region",                              "");

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            ORG_ID                                = fixedString           ("OrgId",                               "");

    /**
     * Agent-group keys; their descriptors get AGENT from the annotation, the same group
     * discoverConstants assigns when a field has no Feature tag.
     */
    public static final @Feature(feature = FlagFeature.AGENT)                 FixedOptionKey<Boolean>
            TELEMETRY_ENABLED                     = fixedBool             ("telemetry.Enabled",                   false);

    public static final @Feature(feature = FlagFeature.AGENT)                 FixedOptionKey<String>
            TELEMETRY_ENDPOINT                    = fixedString           ("telemetry.Endpoint",                  "");

    public static final @Feature(feature = FlagFeature.AGENT)                 FixedOptionKey<Boolean>
            TELEMETRY_TRACING_ENABLED             = fixedBool             ("telemetry.TracingEnabled",            false);

    /**
     * String-array keys split on commas, with backslash escapes and trimming. For example, "a=1,
     * b\,c ,," yields ["a=1", "b,c"], and empty text yields an empty array.
     */
    public static final @Feature(feature = FlagFeature.AGENT)                 FixedOptionKey<String[]>
            TELEMETRY_RESOURCE_ATTRIBUTES         = fixedStringArray      ("telemetry.ResourceAttributes",         new String[0]);

    /**
     * The default is a fresh zero-length array for each key, while parsed empty text returns the
     * definition's shared empty array, so the two are different instances.
     */
    public static final @Feature(feature = FlagFeature.AGENT)                 FixedOptionKey<String[]>
            TELEMETRY_EXCLUDED_METRICS            = fixedStringArray      ("telemetry.ExcludedMetrics",            new String[0]);

    /**
     * Default 60. Under Integer.decode, "08" is not valid octal and falls back to 60, while "0x3C"
     * also decodes to 60.
     */
    public static final @Feature(feature = FlagFeature.AGENT)                 FixedOptionKey<Integer>
            TELEMETRY_FLUSH_INTERVAL_SECONDS      = fixedInteger          ("telemetry.FlushIntervalSeconds",       60);

    /**
     * These keys default to null, so both createDefaultValue and a null parse result can yield a
     * null value that readers must handle.
     */
    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            IAST_FINDINGS_URL                     = fixedString           ("IastFindingsUrl",                     null);

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            IAST_USERNAME                         = fixedString           ("IastUserName",                        null);

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            IAST_TOKEN                            = fixedString           ("IastToken",                           null);

    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            IAST_ORGANISATION_ID                  = fixedString           ("IastOrgId",                           null);

    /**
     * Has a non-null default, so unlike the keys just above, its default value is never null.
     */
    public static final @Feature(feature = FlagFeature.PORTAL)                FixedOptionKey<String>
            IAST_EVENTS_FILE                      = fixedString           ("IastEventsFile",                      "iast-events.log");

}
