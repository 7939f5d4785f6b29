/*
 * Collects the agent's text messages: launch warnings, rule engine and rule validation errors,
 * per-rule event descriptions, CEF notices, policy file and directory problems and patch
 * diagnostics. Fixed texts are static String constants. Texts that need runtime values are static
 * methods that concatenate their arguments into one sentence. Both are grouped into nested classes
 * by rule kind or subsystem. No method validates its input: a null argument is usually
 * concatenated as "null", but methods that call name() or replace on it throw a
 * NullPointerException. The agent name, support sentence and options-table prefix are read from
 * MessagesWhitelabel through static imports.
 */
package valvirel.core;

import static valvirel.core.MessagesWhitelabel.AGENT_NAME;
import static valvirel.core.MessagesWhitelabel.OPTIONS_TABLE_PREFIX;
import static valvirel.core.MessagesWhitelabel.PLEASE_CONTACT;

import renlera.api.ArmrConstant;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.api.http.ArmrHttpInjectionType;

import java.util.Arrays;
import java.util.List;

import valvirel.core.armr.socket.SocketRuleType;
import valvirel.core.sql.DatabaseVendor;
import valvirel.core.utils.StringUtils;

/**
 * Final with only a private constructor, so it can be neither subclassed nor instantiated and
 * serves purely as a namespace for static text.
 */
public final class Messages {
    public static final String OCEANIC = "Oceanic";

    /* Defends the class against instantiation. */
    private Messages(){}

    /* Launch */
    public static final String JVM_DEFECT = "This Java VM is affected by a significant defect. " + PLEASE_CONTACT;
    public static final String RULES_AUTORELOAD_NOT_SUPPORTED = "Security policy autoreload is not supported in this configuration.";
    public static final String SYSTEM_COMPILER_NOT_FOUND = "System compiler not found. Using agent compiler.";
    public static final String COMPILER_RECOMENDATION = "Using system compiler. Agent compiler is recommended.";
    /**
     * Built only from literals and compile-time constants, so javac folds it into one string
     * literal; any class that reads it stores that literal and must be recompiled before a change
     * in MessagesWhitelabel shows up there.
     */
    public static final String MODULE_SUPPORT_FAILURE = AGENT_NAME + " failed to verify the current JVM configuration. " + PLEASE_CONTACT;
    public static final String INVALID_CONFIGURATION = AGENT_NAME + " failed to initialize the current JVM configuration. " + PLEASE_CONTACT;
    public static final String STRING_COMPRESSION_ENABLED = "This Java VM has String compression enabled. " + PLEASE_CONTACT;
    public static final String TAINTING_SELF_TEST_FAILURE = AGENT_NAME + " failed to verify the current JVM configuration. " + PLEASE_CONTACT;
    public static final String ARMR_ENGINE_LABEL = "Engine";

    /* Engine */
    public static String unsupportedArmrVersion(ArmrVersion version) {
        // The version is inserted through string concatenation, so its own toString decides the
        // wording, and a null version yields "null".
        return "agent does not support rules with " + version + " ARMR version";
    }
    public static String unsupportedRuleType(ArmrRuleType type) {
        return "rule type " + type + " is unsupported";
    }
    public static final String RULE_IS_NOT_APPLICABLE_TO_OS = "rule is not applicable to the currently running operating system";
    public static final String INVALID_RULE_ACTION_STACKTRACE = "rule action stacktrace attribute is invalid";
    public static final String RULE_ACTION_STACKTRACE_NOT_ALLOWED = "rule action stacktrace attribute is not allowed";
    public static String ruleNotSupported() {
        // Takes no arguments, so every call returns equal text, ending with the agent name and no
        // closing period.
        return "rule is not supported on the " + AGENT_NAME;
    }
    public static final String POLICY_LOADING_ERROR = "Unexpected exception while parsing ARMR Policy.";

    public static final String TAINT_DATA_CEF_PREFIX = "taintData"; // Extra custom fields prefix for Tainting Data in CEF

    /* Agent */
    public static String invalidModule(String module, String property) {
        // The module value is wrapped in double quotes; neither value is escaped, so a quote
        // inside either one appears unchanged.
        return "Invalid module \"" + module + "\" for property \"" + property + ".";
    }
    public static String optionsTableFullTitle(String title) {
        // Puts the shared prefix and the title, separated by one space, inside square brackets:
        // for the title Logging the result is an opening bracket, the prefix, a space, Logging and
        // a closing bracket.
        return "[" + OPTIONS_TABLE_PREFIX + " " + title + "]";
    }
    public static String unsupportedJavaVersion(String version) {
        // The version is quoted and followed by the shared support sentence, so the result always
        // ends with that sentence.
        return "Unsupported Java version \"" + version + "\". " + PLEASE_CONTACT;
    }
    public static String unsupportedByArmr(String component, String handlerVersion) {
        // Only builds text: although it says ARMR compilation is DISABLED, acting on that is left
        // to the caller. Component and version are joined as component, " version ",
        // handlerVersion.
        return component + " version " + handlerVersion + " is unsupported by ARMR Engine. ARMR compilation is DISABLED.";
    }
    public static final String OBJECT_HEADER_ACCESS_IS_DISABLED = "Object header tainting is disabled.";
    public static final String OBJECT_HEADER_ACCESS_FAILED = "Object header access failed.";
    public static String loggingPropertiesAreInvalid(String message) {
        return "Security events logging properties are invalid: " + message;
    }
    public static String allocUtf16StringsIsNotSupported(String propertyValue) {
        return "ALLOC_UTF16_STRINGS is not supported. Unknown field \"" + propertyValue + "\".";
    }
    public static String localRulesFileInvalid (String prop, String path) {
        // Identical to rulesFileFromDirInvalid apart from the closing sentence saying that no
        // security rules were loaded.
        return AGENT_NAME + " rules file \"" + path + "\" defined in \"" + prop + "\" does not exist or is inaccessible. No security rules were loaded.";
    }
    public static String rulesFileFromDirInvalid (String prop, String path) {
        return AGENT_NAME + " rules file \"" + path + "\" defined in \"" + prop + "\" does not exist or is inaccessible.";
    }
    public static String unrecognizedFlag(String key, String value) {
        // Rebuilds the offending setting as key=value, so key "mode" and value "fast" give
        // "Unrecognized " plus the agent name plus " flag: mode=fast".
        return "Unrecognized " + AGENT_NAME + " flag: " + key + "=" + value;
    }
    public static String deprecatedFlag(String key, String value) {
        return "Deprecated " + AGENT_NAME + " flag: " + key + "=" + value;
    }
    public static String doubleQuotedFlag(String value) {
        // Does not look for a double quote itself; the caller decides that the value contains one
        // and passes it here only for the text.
        return "Flag: " + value + " value is most likely invalid as it contains unexpected double quote character.";
    }
    public static final String NO_TAINT_SOURCE = "at least one taint source must be specified";
    public static final String RAPID_PATCH_NOT_APPLIED = "Rapid Patches can not be re-applied.";

    public static String debugPrefix(String category) {
        // Ends with a colon and a space so the caller can append the debug text directly; category
        // "rules" yields the agent name followed by " debug (rules): ".
        return AGENT_NAME + " debug (" + category + "): ";
    }

    public static final String rapidPatchExtractionFailure(String resourceName) {
        // The resource name is wrapped in single quotes and no period follows;
        // rapidPatchCompressionError has the same shape for a decompression failure.
        return "Failed to extract Rapid Patch class '" + resourceName + "'";
    }

    public static final String rapidPatchCompressionError(String resourceName) {
        return "Failed to decompress Rapid Patch class '" + resourceName + "'";
    }

    /* Implementation of rules */

    public static final class Deserial {
        public static final String CWE_400 = "CWE-400: Uncontrolled CPU consumption via API abuse";
    }

    /**
     * The three LOG_MESSAGE constants each name one CSRF token failure, whereas HTTP_ERROR_MESSAGE
     * states that validation failed without saying which check.
     */
    public static final class Http {
        // Generic Messages
        public static final String DEFAULT_INPUT_VALIDATION_MESSAGE = "HTTP input validation";
        public static final String DEFAULT_CSRF_SAME_ORIGIN_MESSAGE = "CSRF Same Origin";
        public static final String DEFAULT_HEADER_INJECTION_MESSAGE = "HTTP response header injection";

        // Log Messages for HTTP CSRF
        public static final String LOG_MESSAGE_MISSING_SESSION_TOKEN = "Session CSRF token is missing";
        public static final String LOG_MESSAGE_MISSING_REQUEST_TOKEN = "Request CSRF token is missing";
        public static final String LOG_MESSAGE_TOKEN_MISMATCH = "CSRF tokens failed to match";
        public static final String HTTP_ERROR_MESSAGE = "CSRF token validation failed";

        public static String openRedirectTo(String host) {
            // The host is appended unquoted after "redirect to ", so an empty host leaves the text
            // ending in a space.
            return "redirect to " + host;
        }

        public static String unsupportedActionType(ArmrActionType armrActionType) {
            return "Unsupported action type: " + armrActionType;
        }

        public static String invalidUri(String uri) {
            // Unlike the XXE entity texts, the URI is not quoted and is appended at the very end.
            return "invalid path in the HTTP input validation rule: " + uri;
        }

    }

    public static class Sqli {
        public static String getUnknownDatabaseVendorLogMessage(final String databaseVendor) {
            // Backslash-escapes each double quote before embedding, so the vendor my"db becomes
            // my\"db; a null vendor throws a NullPointerException from replace.
            final String escapedDatabaseVendor = databaseVendor.replace("\"", "\\\"");
            return "Unsupported database type " + escapedDatabaseVendor;
        }

        public static String noSyntaxVerifier(DatabaseVendor databaseVendor) {
            // Uses name(), the declared enum constant name, regardless of any toString override; a
            // null vendor throws a NullPointerException.
            return "There is no syntax verifier for this database vendor: " + databaseVendor.name();
        }

        public static final String EXCEPTION_MESSAGE = "Attempted to execute a query with one or more bad parameters.";
    }

    public static class Xxe {
        public static final String DEFAULT_MESSAGE = "An XML payload has been detected that requires attention";

        public static String xmlIsUsingExternalSource(String uri) {
            // The URI is appended unquoted after the colon and space.
            return "The XML is using an external source: " + uri;
        }

        public static String xmlHasCircularReference(String xmlEntity) {
            // The entity name is wrapped in single quotes so that leading or trailing spaces stay
            // visible.
            return "The XML has a circular reference: '" + xmlEntity + "'";
        }

        public static String referenceLimit(String xmlEntity, long refs, String configuredLimit) {
            // Counts and limit are printed as given, the limit being a String: entity "a", refs 12
            // and limit "10" yield "The XML entity 'a' is referenced: 12 time(s) in the XML DTD.
            // The rule is configured with a reference limit of: 10".
            return "The XML entity '" + xmlEntity + "' is referenced: " + refs + " time(s) in the XML DTD."
                    + " The rule is configured with a reference limit of: " + configuredLimit;
        }

        public static String referenceExpansionLimit(String entity, long entityLength, String maxLength) {
            // Same two-sentence shape for expansion length: entity "b", length 5000 and limit
            // "1024" give "... expands to a string of length: 5000. The rule is configured with an
            // expansion limit of: 1024".
            return "The XML entity '" + entity + "' expands to a string of length: " + entityLength
                    + ". The rule is configured with an expansion limit of: " + maxLength;
        }

        public static String bodyReferenceLimit(long refs, String maxLength) {
            // The second argument is printed after "reference limit of:", and unlike
            // referenceLimit no entity name appears in the text.
            return "The XML body is using entity references at least " + refs + " time(s)."
                    + " The rule is configured with a reference limit of: " + maxLength;
        }
    }

    public static final class Filesystem {
        public static String operation(ArmrFileSystemOperation op) {
            // Uses the constant's declared name() rather than toString, so the text is that name
            // plus " operation"; a null op throws a NullPointerException.
            return op.name() + " operation";
        }
    }

    public static final class Dns {
        public static String lookupOf(String hostname) {
            // The hostname is appended unquoted, so an empty one leaves the text ending in "of ".
            return "DNS lookup of " + hostname;
        }
    }

    public static class Socket {
        public static final String ONLY_SUPPORTS_IPV4_ADDRESSES = "Socket rules only supports IP4 addresses";
    }

    public static class Sanitization {
        /**
         * This text and UNDETERMINED_MESSAGE separate a payload classed as malicious from one that
         * could not be classed at all.
         */
        public static final String DEFAULT_SANITIZATION_MESSAGE = "A payload has been classified as malicious";
        public static final String UNDETERMINED_MESSAGE = "A payload could not be classified";
    }

    /**
     * Legit CEF mandated log messages
     */
    public static class Cef {
        public static String extensionAlreadySpecified(String key) {
            // The key is wrapped in single quotes so an all-space key stays visible.
            return "CEF extension key '" + key + "' is already specified";
        }

        public static String extensionOmitted(String value) {
            // Reports the value rather than the key, since the key is empty: value "x" gives "CEF
            // extension with value 'x' omitted due to key being empty."
            return "CEF extension with value '" + value + "' omitted due to key being empty.";
        }

        public static String extensionReserved(String key) {
            return "CEF extension key '" + key + "' is reserved and cannot be used";
        }

        public static String extensionSanitized(String oldKey, String newKey) {
            // Only reports a replacement; the replacing key comes from the caller, and both keys
            // are shown in single quotes.
            return "CEF extension key '" + oldKey + "' does not conform to the CEF specification and was replaced by '" + newKey + "'";
        }
    }

    /**
     * RulesValidation Log Messages
     */
    public static class RulesValidation {
        /**
         * Private prefix ending in a comma and a space; every DUPLICATE constant and every
         * duplicate method here except duplicateParameter starts with it, so
         * DUPLICATE_HTTP_SESSION reads "Rule duplicate, only one http-session rule is allowed".
         */
        private static final String RULE_DUPLICATE_MSG_PREFIX = "Rule duplicate, ";

        public static final String IPV6_NOT_SUPPORTED_IN_DNS = "IPv6 addresses are not supported yet in ARMR DNS rules";
        public static final String ARMR_DNS_ALLOW_RULE_DOES_NOT_SUPPORT_TAINT_SOURCES = "Invalid ARMR DNS rule configuration, input is not supported when action is ALLOW.";

        public static final String DUPLICATE_HTTP_SESSION = RULE_DUPLICATE_MSG_PREFIX + "only one http-session rule is allowed";
        public static final String HTTP_RULE_NOT_SUPPORTED = "http rule not supported yet";

        // HTTP CSRF rule related msgs
        public static final String DUPLICATE_HTTP_CSRF = RULE_DUPLICATE_MSG_PREFIX + "attempt to add an HTTP CSRF source origin validation rule";
        public static final String DUPLICATE_HTTP_CSRF_STP = RULE_DUPLICATE_MSG_PREFIX + "only one http rule configuring CSRF STP is allowed";
        /**
         * Private stem shared by the three unsupportedCsrf methods, each appending its own label
         * and then the offending value.
         */
        private static final String UNSUPPORTED_CSRF_MSG = "Unsupported ArmrHttp rule CSRF";


        public static final String INCOMPLETE_XXE_ALLOW_RULE = "Rule misconfiguration, rule should define at least one 'uri' which is allowed";

        public static final String DUPLICATE_OPEN_REDIRECT_RULE = RULE_DUPLICATE_MSG_PREFIX + "only one Redirect rule is allowed";

        public static final String DUPLICATE_MARSHAL_RULE = RULE_DUPLICATE_MSG_PREFIX + "attempted to add another Marshal rule with an action of protect/detect";
        public static final String DUPLICATE_MARSHAL_ALLOW_RULE = RULE_DUPLICATE_MSG_PREFIX + "attempted to add another Marshal rule with an action of allow";
        public static final String MISCONFIGURED_MARSHAL_RULE = "Rule misconfiguration, do not add 'uri' configuration to Marshal rule with an action of protect/detect";
        public static final String MISCONFIGURED_LIMITS_MARSHAL_RULE = "Rule misconfiguration, do not add 'reference-limit' or 'reference-expansion-limit' configuration to Marshal rule with an action of allow";

        public static final String DUPLICATE_SANITIZATION_RULE = RULE_DUPLICATE_MSG_PREFIX + "attempt to add second Sanitization rule";

        // Socket rule msgs
        public static final String SOCKET_RULE_CONFIG_NOT_SUPPORTED = "socket rule configuration not supported";
        public static final String INVALID_IPV4_ADDRESS = "invalid IP4 address";
        public static final String INVALID_ARMR_ADDRESS = "ARMR Socket did not provide ArmrAddress with IP or the hostname.";

        // SQLi related msgs
        public static final String DUPLICATE_SQLI_RULE = RULE_DUPLICATE_MSG_PREFIX + "duplicate failed-attempt or successful-attempt rule detected";
        public static final String PERMIT_PARAMETER_NOT_SUPPORTED = "permit paremeter is only supported in a \"successful-attempt\" injection case";

        public static String invalidDnsLookupHostname(String hostname) {
            // The single quotes make an empty hostname show as '' instead of vanishing from the
            // text.
            return "invalid DNS lookup hostname: '" + hostname + "'";
        }

        /**
         * Validation of PathTraversal rule
         */
        public static String duplicatePathTraversal(String ruleName) {
            // ruleName is quoted inside the sentence: "X" gives "Rule duplicate, only one 'X'
            // PathTraversal rule is allowed".
            return RULE_DUPLICATE_MSG_PREFIX + "only one '" + ruleName + "' PathTraversal rule is allowed";
        }

        public static String unknownHttpInjectionType(ArmrHttpInjectionType type) {
            return "unknown injection type " + type;
        }

        public static String httpCsrfInvalidHost(String hostname) {
            return "invalid host in the HTTP CSRF source origin validation rule: " + hostname;
        }

        public static String httpCsrfInvalidPath(String uri) {
            return "invalid path in the HTTP CSRF Same Origin validation rule: " + uri;
        }

        public static String unsupportedCsrfMethod(ArmrObject method) {
            // The method object is rendered by its own toString, and a null one prints as "null".
            return UNSUPPORTED_CSRF_MSG + " method: " + method;
        }

        public static String unsupportedCsrfOption(ArmrNamedValue t) {
            // The named value is rendered by its own toString, so the text depends on how
            // ArmrNamedValue prints.
            return UNSUPPORTED_CSRF_MSG + " option: " + t;
        }

        public static String unsupportedCsrfOptionTokenType(String value) {
            return UNSUPPORTED_CSRF_MSG + " option token-type: " + value;
        }

        public static String duplicateParameter(String parameterName) {
            // Does not start with the duplicate prefix, unlike the other duplicate texts in this
            // class.
            return "parameter '" + parameterName + "' is defined more than once";
        }

        public static String illegalUseOfWildcards(String parameterName) {
            return "Illegal use of wildcards in parameter: " + parameterName;
        }

        public static String invalidCharactersInCsrfTokenName(String tokenName) {
            // Only formats; whether the name is URL safe is decided by the caller before this is
            // called.
            return "The user-defined CSRF token name of "
                    + tokenName
                    + " is not URL safe. "
                    + "Please only use URL safe characters for the CSRF token name.";
        }

        public static String invalidCsrfTokenNameLength(String tokenName, int min, int max) {
            // min and max are printed as passed, with no check that they are ordered: name "t",
            // min 3 and max 32 give "The user-defined CSRF token name of t needs to be between 3
            // to 32 characters long."
            return "The user-defined CSRF token name of "
                    + tokenName
                    + " needs to be between "
                    + min
                    + " to "
                    + max
                    + " characters long.";
        }

        public static String invalidUriPath(String uri) {
            return "invalid URI '" + uri + "' for whitelist config";
        }

        public static String duplicateHeaderRule(String headerName) {
            // The header name follows the duplicate prefix in single quotes.
            return RULE_DUPLICATE_MSG_PREFIX + "only one HEADER rule is allowed for the header name: '" + headerName + "'";
        }

        public static String duplicateInjectionRule(ArmrString resolveHttpInjectionType, String uri) {
            // The injection type is printed in parentheses through its toString, and the URI
            // follows unquoted.
            return RULE_DUPLICATE_MSG_PREFIX + "HTTP injection rule (" + resolveHttpInjectionType + ") with URI: " + uri;
        }

        public static String duplicateXssHtmlRule(String paramKey, String uri) {
            // Both paramKey and uri are appended unquoted, uri closing the sentence without a
            // period.
            return RULE_DUPLICATE_MSG_PREFIX + "only one XSS rule is allowed with the parameter: " + paramKey + ". The same path was already defined in " + uri;
        }

        public static String duplicateOpenRedirectRule(String uri) {
            // The argument, though named uri, is shown as the host in single quotes.
            return RULE_DUPLICATE_MSG_PREFIX + "only one Redirect rule for host '" + uri + "' is allowed";
        }

        public static String duplicateDeserialRule(String uri) {
            return RULE_DUPLICATE_MSG_PREFIX + "only one Deserial rule is allowed with the parameter: " + uri;
        }

        public static String fqdnIsNotSupported(String socketType) {
            // socketType is inserted between "the socket" and "rule configuration": "connect"
            // gives "FQDN is not supported in the socket connect rule configuration.";
            // cidrIsNotSupported follows the same pattern.
            return "FQDN is not supported in the socket " + socketType + " rule configuration.";
        }

        public static String cidrIsNotSupported(String socketType) {
            return "CIDR notation is not supported in the socket " + socketType + " rule configuration.";
        }

        public static String unsupportedSocketRuleType(SocketRuleType socketRuleType) {
            // The rule type is rendered through its toString, appended unquoted.
            return "unsupported socket rule type " + socketRuleType;
        }

        public static String vendorNotSupported(ArmrConstant databaseVendor) {
            // The vendor is put in double quotes as printed by toString, without the escaping that
            // Sqli.getUnknownDatabaseVendorLogMessage applies.
            return "vendor \"" + databaseVendor + "\" is not supported for failed-attempt configuration";
        }
    }

    public static final class Protect {
        public static final String ACCESS_DENIED = "Access denied to the resource";
        public static final String CSRF_SAME_ORIGIN_MISMATCH = "Source origin does not match target origin";
        public static final String CSRF_SAME_ORIGIN_MISSING_SOURCE = "Missing source origin";
    }
    public static String eventThresholdReached(int limit, long period){
        // period is divided by 1000 as a long, so it is read as milliseconds and truncated to
        // whole seconds: limit 100 and period 90500 give "Events count reached 100 threshold.
        // Events delivery will resume after 90 seconds."; any period under 1000 prints 0.
        return "Events count reached " + limit + " threshold. Events delivery will resume after " + (period / 1000) + " seconds.";
    }

    public static String servletApiMisconfiguration(String agentFlavour, String appServer) {
        // agentFlavour is joined to "/servlet" inside single quotes: flavour "x" and server "s"
        // give "... configured for 'x/servlet' namespace. Securing Application which utilizes 's'
        // is not possible."
        return AGENT_NAME + " Servlet API is now configured for '" + agentFlavour + "/servlet' namespace."
                + " Securing Application which utilizes '" + appServer + "' is not possible.";
    }

    /**
     * Each method gives one reason a configured rules directory was rejected, quoting the
     * configured value, except unexpectedFile, which appends the file name unquoted.
     */
    public static class PolicyDir {

        public static String SHOULD_NOT_BE_EMPTY_STRING = "Configured rules directory name should not be an empty string";

        public static String directoryDoesNotExist(String property) {
            return "Configured rules directory \"" + property + "\" does not exist";
        }

        public static String directoryIsInvalid(String property) {
            return "Configured rules directory \"" + property + "\" must point to a valid directory on the file system";
        }

        public static String directoryIsNotAccessible(String property) {
            return "Configured rules directory \"" + property + "\" is not accessible";
        }

        public static String directoryShouldNotBeHidded(String property) {
            return "Configured rules directory \"" + property + "\" should not be hidden";
        }

        public static String directoryShouldNotBeRelative(String property) {
            return "Configured rules directory \"" + property + "\" is not absolute";
        }

        public static String unexpectedFile(String property) {
            return "Configured rules directory contains unexpected file: " + property;
        }
    }

    /**
     * The same kind of texts for a single rules file instead of a directory; unexpectedFile refers
     * to an entry found inside the zip.
     */
    public static class ArmrZip {
        public static String SHOULD_NOT_BE_EMPTY_STRING = "Configured rules name should not be an empty string";

        public static String isEmpty(String property) {
            return "Configured rules file \"" + property + "\" is empty";
        }

        public static String hasFormatError(String property) {
            return "Configured rules file \"" + property + "\" has a format error";
        }

        public static String canNotBeOpened(String property) {
            return "Configured rules file \"" + property + "\" could not be opened";
        }

        public static String unexpectedFile(String property) {
            return "Configured rules zip file contains unexpected file: " + property;
        }

        public static String doesNotExist(String property) {
            return "Configured rules file \"" + property + "\" does not exist";
        }

        public static String isNotAccessible(String property) {
            return "Configured rules file \"" + property + "\" is not accessible";
        }

        public static String isNotAbsolute(String property) {
            return "Configured rules file \"" + property + "\" is not absolute";
        }
    }

    public static class PatchMessages {
        public final static String SUPPRESSED_BY_OTHER_PATCH_AT_LOCATION =
                "suppressing patch since other patches have already consumed the event";

        public final static String MULTIPLE_PATCHES_APPLIED_AT_LOCATION =
                "multiple patches applied to the same location";

        public final static String PATCH_ABSTRACT_OR_NATIVE_METHOD =
                "Cannot patch abstract or native method";

        public final static String CLASS_CHECKSUM_UNAVAILABLE =
                "an internal problem occurred while computing the checksum";

        public static String classChecksumMismatch(List<String> checksums, String computedClassChecksum, String className) {
            // Each configured checksum is passed through surroundEach with a double quote before
            // the list is joined with ", " between the square brackets.
            List<String> quoted = StringUtils.surroundEach(checksums, "\"");
            // The computed checksum is quoted, and the class name is appended unquoted at the end
            // with no closing period.
            return "none of the configured checksums ["
                    + StringUtils.join(quoted, ", ")
                    + "] match the computed checksum \""
                    + computedClassChecksum
                    + "\" for class "
                    + className;

        }

        public static String occurrencesExceedsTheMaximumOccurrenceCount(int[] occurrences, int maximumOccurrenceCount) {
            // Arrays.toString renders the array, so occurrences {1, 4} and maximum 2 give
            // "occurrences [1, 4] exceed the maximum occurrence count 2"; a null array prints as
            // "null".
            return "occurrences " + Arrays.toString(occurrences) + " exceed the maximum occurrence count " + maximumOccurrenceCount;
        }
    }
}
