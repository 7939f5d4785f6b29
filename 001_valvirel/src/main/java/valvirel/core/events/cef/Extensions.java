/*
 * Defines the CEF extension key names as string constants tagged with ExtensionKey, plus two
 * allowed outcome values tagged with ExtensionValue. When the class loads, its static block reads
 * the ExtensionKey flags through reflection and fills two sets: one of reserved keys and one of
 * keys whose values may hold personal data. CefRedactionPii passes the second set to its enabled
 * variant to decide which extension values to mask. DefaultCefEventService writes the rt key
 * itself from the event timestamp.
 */
package valvirel.core.events.cef;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.utils.AgentInstantiationError;
import valvirel.core.utils.ReflectionUtils;

/**
 * List of all available extensions keys and values for CEF events published by ARMR.
 */
public final class Extensions
{
    //@formatter:off
    
    // event attributes related extensions
    @ExtensionKey(reserved=true)
    static final String AGENT_NAME = "agentName";
    @ExtensionKey
    public static final String ACTION = "act";
    /**
     * msg is one of only four keys, with payload, sql and value, flagged canContainPersonalInfo
     * for the PII set.
     */
    @ExtensionKey(canContainPersonalInfo=true)
    public static final String MESSAGE = "msg";
    @ExtensionKey
    public static final String OUTCOME = "outcome";
    /**
     * ExtensionValue marks an allowed value of outcome, not a key; the static block reads only
     * ExtensionKey, so success and failure join no set.
     */
    @ExtensionValue
    public static final String SUCCESS = "success";
    @ExtensionValue
    public static final String FAILURE = "failure";

    // rule related extensions
    @ExtensionKey(reserved=true)
    public static final String EVENT_TYPE = "eventType";
    /**
     * Reserved keys such as ruleType go into RESERVED_EXTENSION_KEYS. Some are public, while
     * others such as agentName, rt and procid are package-private and visible only in this
     * package.
     */
    @ExtensionKey(reserved=true)
    public static final String RULE_TYPE = "ruleType";
    @ExtensionKey(reserved=true)
    public static final String SECURITY_FEATURE = "securityFeature";
    @ExtensionKey
    public static final String ATTRIBUTE = "attribute";
    @ExtensionKey(canContainPersonalInfo = false)
    public static final String COMMAND_LINE = "commandLine";
    @ExtensionKey
    public static final String CLASS_NAME = "className";
    @ExtensionKey
    public static final String DATABASE_VENDOR = "databaseVendor";
    @ExtensionKey
    public static final String HOSTNAME = "hostname";
    @ExtensionKey
    public static final String PATH = "path";
    @ExtensionKey
    public static final String LOCAL_IP_ADDRESS = "localIpAddress";
    @ExtensionKey
    public static final String LOCAL_NAME = "localName";
    @ExtensionKey
    public static final String LOCAL_PORT = "localPort";
    @ExtensionKey
    public static final String REMOTE_IP_ADDRESS = "remoteIpAddress";
    @ExtensionKey
    public static final String REMOTE_PORT = "remotePort";
    @ExtensionKey
    public static final String SUPPORTED_PROTOCOLS = "supportedProtocols";
    @ExtensionKey(canContainPersonalInfo = true)
    public static final String PAYLOAD = "payload";
    @ExtensionKey(canContainPersonalInfo = false)
    public static final String REASON = "reason";
    @ExtensionKey(canContainPersonalInfo = true)
    public static final String SQL = "sql";
    @ExtensionKey
    public static final String SQL_TAINT_PATTERN = "sqlTaintPattern";
    @ExtensionKey
    public static final String STACKTRACE = "stacktrace";
    @ExtensionKey(canContainPersonalInfo = false)
    public static final String TAINT_DATA_DESCRIPTION = "taintData";
    @ExtensionKey
    public static final String TAINT_SOURCE = "taintSource";
    @ExtensionKey
    public static final String TAINT_PATTERN = "taintPattern";
    @ExtensionKey
    public static final String BYTES_LIMIT = "bytesLimit";
    @ExtensionKey
    public static final String BYTES_READ = "bytesRead";
    @ExtensionKey
    public static final String LIMIT = "limit";
    @ExtensionKey
    public static final String METHOD_NAME = "methodName";
    /**
     * DefaultCefEventService writes rt ahead of the event's own extensions, formatted from
     * getEventTimestamp, and leaves it out when CefRedaction disallows rt.
     */
    @ExtensionKey(reserved=true)
    static final String EVENT_TRIGGERED_TIME = "rt";
    @ExtensionKey(reserved=true)
    static final String DEVICE_HOSTNAME = "dvchost";
    @ExtensionKey(reserved=true)
    static final String PROCESS_ID = "procid";
    @ExtensionKey(reserved=true)
    static final String NODE_ID = "nodeid";
    @ExtensionKey
    public static final String VALIDATION_RULE = "validationRule";
    @ExtensionKey(canContainPersonalInfo = true)
    public static final String VALUE = "value";
    @ExtensionKey
    public static final String REDIRECT_LOCATION = "redirectLocation";
    @ExtensionKey
    public static final String SERVER_NAME = "serverName";
    @ExtensionKey
    public static final String COMPONENT_TYPE = "componentType";
    @ExtensionKey
    public static final String COMPONENT_NAME = "componentName";
    @ExtensionKey
    public static final String COMPONENT_VALUE = "componentValue";
    
    // Request related metadata
    @ExtensionKey
    public static final String HTTP_REQUEST_URI = "httpRequestUri";
    @ExtensionKey
    public static final String HTTP_REQUEST_URI_INTERNAL = "internalHttpRequestUri";
    @ExtensionKey
    public static final String HTTP_REQUEST_METHOD = "httpRequestMethod";
    @ExtensionKey
    public static final String HTTP_SESSION_ID = "httpSessionId";
    /**
     * httpRemoteUser is explicitly not PII-flagged, so this annotation never puts it into
     * PII_REDACTION_EXTENSION_KEYS.
     */
    @ExtensionKey(canContainPersonalInfo = false)
    public static final String HTTP_REMOTE_USER = "httpRemoteUser";
    @ExtensionKey
    public static final String HTTP_COOKIES = "httpCookies";
    @ExtensionKey
    public static final String HTTP_HEADERS_ORIGIN = "httpHeadersOrigin";
    @ExtensionKey
    public static final String HTTP_HEADERS_TARGET = "httpHeadersTarget";
    @ExtensionKey
    public static final String HTTP_HEADER_NAME = "httpHeaderName";
    @ExtensionKey
    public static final String HTTP_HEADER_CF_CONNECTING_IP = "cfConnectingIp";
    @ExtensionKey
    public static final String HTTP_HEADER_CF_CONNECTING_IPV6 = "cfConnectingIpv6";
    @ExtensionKey
    public static final String HTTP_HEADER_X_FORWARDED_FOR = "xForwardedFor";
    @ExtensionKey
    public static final String HTTP_HEADER_X_REAL_IP = "xRealIp";

    // Resource/artifact related metadata
    @ExtensionKey(reserved=true)
    public static final String APP_VERSION = "appVersion";
    @ExtensionKey
    public static final String ARMR_FILE = "file";
    /**
     * The four tainted argument and environment keys from here on opt out of the PII set
     * explicitly.
     */
    @ExtensionKey(canContainPersonalInfo=false)
    public static final String TAINTED_ARGUMENT = "taintedArgument";
    @ExtensionKey(canContainPersonalInfo=false)
    public static final String TAINTED_ENV = "taintedEnv";
    @ExtensionKey(canContainPersonalInfo=false)
    public static final String TAINTED_ENV_KEY = "taintedEnvKey";
    @ExtensionKey(canContainPersonalInfo=false)
    public static final String TAINTED_ENV_VALUE = "taintedEnvValue";
    @ExtensionKey
    public static final String COOKIE_NAME = "cookieName";
    @ExtensionKey
    public static final String HTTP_SESSION_ATTRIBUTE_NAME = "httpSessionAttributeName";
    @ExtensionKey
    public static final String HTTP_SESSION_ATTRIBUTE_VALUE = "httpSessionAttributeValue";

    // ** Additional Usages **
    @ExtensionKey
    public static final String FILTER = "filter";
    @ExtensionKey(canContainPersonalInfo=false)
    public static final String MESSAGE_DIGEST_ALGORITHM = "digest";
    @ExtensionKey(canContainPersonalInfo=false)
    public static final String HOOK_FOR = "hookFor";
    @ExtensionKey
    public static final String XPATH = "xpath";
    @ExtensionKey
    public static final String CIPHER = "cipher";

    //@formatter:on

    private Extensions()
    {
        // Throwing here blocks instantiation, even through reflection; the class only holds
        // constants and static sets.
        throw new AgentInstantiationError("Class should not be instantiated");
    }

    /**
     * Declared before the static block, so the set already exists when the block fills it; static
     * initializers run in textual order.
     */
    public static final HashSet<String>    RESERVED_EXTENSION_KEYS = new HashSet<String>();
    /**
     * These are extensions that can contain PII information:
     * They are used for pii redaction.
     */
    static final HashSet<String>     PII_REDACTION_EXTENSION_KEYS = new HashSet<String>();

    /**
     * Runs once at class load, after the constants and both sets above are initialized; a key
     * lands in both sets if its annotation sets both flags.
     */
    static
    {
        // Asks ReflectionUtils for the ExtensionKey annotations on this class; RUNTIME retention
        // on ExtensionKey is what lets reflection see them.
        Map<String, ExtensionKey> annotatedFields = ReflectionUtils.getAnnotatedConstantFields(ExtensionKey.class, Extensions.class);
        for (String fieldName : (Set<String>) annotatedFields.keySet())
        {
            ExtensionKey key = annotatedFields.get(fieldName);
            if (key.reserved())
            {
                RESERVED_EXTENSION_KEYS.add(fieldName);
            }

            if (key.canContainPersonalInfo())
            {
                PII_REDACTION_EXTENSION_KEYS.add(fieldName);
            }

        }
    }

    /**
     * annotation description for extension keys => should follow some conventions (all lowercase/camelcase/constant with dashes...)
     * 
     */
    @Target(value = ElementType.FIELD)
    @Retention(value = RetentionPolicy.RUNTIME)
    @interface ExtensionKey
    {
        /**
         * reserved=true routes the key into RESERVED_EXTENSION_KEYS.
         */
        boolean reserved() default false;

        /**
         * canContainPersonalInfo=true routes the key into PII_REDACTION_EXTENSION_KEYS, which
         * CefRedactionPii.create passes to its enabled variant.
         */
        boolean canContainPersonalInfo() default false;
    }

    /**
     * annotation description for extension values => value may not have the same shape as keys
     */
    @Target(value = ElementType.FIELD)
    @Retention(value = RetentionPolicy.RUNTIME)
    @interface ExtensionValue
    {
    }

}
