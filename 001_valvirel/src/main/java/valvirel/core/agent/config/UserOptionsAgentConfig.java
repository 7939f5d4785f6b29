/*
 * Declares the agent's user options as public static keys, each built by a factory call that takes
 * the option's key string and its default value. Every key comes from the FixedOptionKey,
 * FixedNullableOptionKey or ReloadableOptionKey factories, and most carry a @Feature annotation
 * naming the FlagFeature group they belong to. Other code reads these keys. For example,
 * SecureModules uses the short key of DISABLE_MODULES as the title of its settings table.
 */
package valvirel.core.agent.config;

import valvirel.core.config.FlagFeature;

/**
 * All user options related to agent startup and other information should be explicitly listed here.
 */
public final class UserOptionsAgentConfig {

  /**
   * This must be declared before the string-array keys because static fields initialise in textual
   * order. If it came later, it would still be null when DISABLE_MODULES and the other array keys
   * take it as their default. Because the array has no elements, one instance serves every such
   * default.
   */
  private static final String[] EMPTY_STRING_ARRAY = new String[0];
  /**
   * This is a compile-time constant, so its uses are inlined and its place among the static fields
   * does not matter, unlike the array above.
   */
  public static final String EMPTY_STRING = "";

  /**
   * FATAL JVM BUGS
   */
  public static final FixedOptionKey<Boolean> IGNORE_FATAL_JVM_BUGS =
      FixedOptionKey.fixedBool("IgnoreFatalJVMBugs", false);

  public static final FixedOptionKey<Boolean> VERIFY_CLASS_FILE_VERSION =
      FixedOptionKey.fixedBool("VerifyClassFileVersion", false);

  /**
   * This is one of three boolean keys here that default to true; the others are FAST_STRING_LEXING
   * and CONTROLLER_PRESENT.
   */
  public static final FixedOptionKey<Boolean> HIDE_AGENT_CLASS_PATH =
      FixedOptionKey.fixedBool("HideAgentClassPath", true);

  public static final FixedOptionKey<Integer> COMPACT_CONSTANT_POOL_THRESHOLD =
      FixedOptionKey.fixedInteger("CompactConstantPoolThreshold", 49150);

  /**
   * The default is the text "null", which is a non-null String. This differs from the null Boolean
   * default that TAINT_HASHED_STRINGS is given.
   */
  public static final FixedOptionKey<String> LATEST_USER_DEFINED_LOADER_DEFAULT =
      FixedOptionKey.fixedString("LatestUserDefinedLoaderDefault", "null");

  public static final FixedOptionKey<Boolean> PREFER_RETRANSFORM_CLASSES =
      FixedOptionKey.fixedBool("PreferRetransformClasses", false);

  public static final FixedOptionKey<Boolean> ENABLE_PARALLEL_STARTUP_FOR_RENSERVER =
      FixedOptionKey.fixedBool("EnableParallelStartupForRENServer", false);

  public static final FixedOptionKey<Boolean> STRIP_STACKMAP_TABLES_FROM_JAVA6 =
      FixedOptionKey.fixedBool("StripStackMapTablesFromJava6", false);

  public static final FixedOptionKey<Boolean> COMPILE_OVERSIZED_METHODS =
      FixedOptionKey.fixedBool("CompileOversizedMethods", false);

  /**
    * TAINTING
    */

  @Feature(feature = FlagFeature.TAINTING)
  public static final FixedOptionKey<Boolean> TAINT_HASHED_STRINGS = FixedOptionKey.fixedBool("TaintHashedStrings", null);

  /**
   * TAINT_HASHED_STRINGS, just above, is the only key in the class whose default is null rather
   * than a value.
   */
  @Feature(feature = FlagFeature.TAINTING)
  public static final FixedOptionKey<Boolean> CONTINUOUS_TAINTING =
      FixedOptionKey.fixedBool("ContinuousTainting", false);

  /**
   * The default of 4096 equals 4 * 1024.
   */
  @Feature(feature = FlagFeature.TAINTING)
  public static final FixedOptionKey<Integer> MAX_TAINT_DATA_LENGTH =
      FixedOptionKey.fixedInteger("MaxTaintDataLength", 4096);

  /**
   * The tainting group mixes the key families: the keys above are fixed, and this one and the next
   * are reloadable.
   */
  @Feature(feature = FlagFeature.TAINTING)
  public static final ReloadableOptionKey<Boolean> DISABLE_XML_JSON_TAINTING =
      ReloadableOptionKey.reloadableBool("DisableXmlJsonTainting", false);

  @Feature(feature = FlagFeature.TAINTING)
  public static final ReloadableOptionKey<Boolean> REDUCE_TAINT_METADATA =
      ReloadableOptionKey.reloadableBool("ReduceTaintMetadata", false);

/**
  * SECURITY
  */

  @Feature(feature = FlagFeature.SECURITY)
  public static final FixedOptionKey<Boolean> DISABLE_SECURITY_MANAGER =
      FixedOptionKey.fixedBool("debug.DisableSecurityManager", false);

  /**
   * The default is the shared empty array, so no module names are listed unless the user supplies
   * them.
   */
  @Feature(feature = FlagFeature.SECURITY)
  public static final FixedOptionKey<String[]> DISABLE_MODULES =
      FixedOptionKey.fixedStringArray("DisableModules", EMPTY_STRING_ARRAY);

  public static final FixedOptionKey<String> SERVLET_API_VERSION =
      FixedOptionKey.fixedString("servlet", "javax");

  /**
   * The path keys default to EMPTY_STRING rather than null.
   */
  @Feature(feature = FlagFeature.SECURITY)
  public static final FixedOptionKey<String> LOCAL_POLICY_FILE_PATH =
      FixedOptionKey.fixedString("rules.local", EMPTY_STRING);

  @Feature(feature = FlagFeature.SECURITY)
  public static final FixedOptionKey<String> POLICY_DIR =
      FixedOptionKey.fixedString("rules.dir", EMPTY_STRING);

  /**
   * This key shares the rules. prefix with the two path keys above and with the interval key
   * below.
   */
  @Feature(feature = FlagFeature.SECURITY)
  public static final FixedOptionKey<Boolean> RULES_AUTORELOAD_ENABLED =
      FixedOptionKey.fixedBool("rules.autoreload", false);

  /**
   * This is a reloadable string key whose default is EMPTY_STRING.
   */
  @Feature(feature = FlagFeature.SECURITY)
  public static final ReloadableOptionKey<String> SESSION_COOKIE_NAME =
      ReloadableOptionKey.reloadableString("SessionCookieName", EMPTY_STRING);

  @Feature(feature = FlagFeature.SECURITY)
  public static final FixedOptionKey<Boolean> USE_SYSTEM_COMPILER =
      FixedOptionKey.fixedBool("UseSystemCompiler", false);

  @Feature(feature = FlagFeature.SECURITY)
  public static final FixedOptionKey<String[]> ALLOWED_DESERIAL_PRIVILEGES =
      FixedOptionKey.fixedStringArray("AllowDeserialPrivileges", EMPTY_STRING_ARRAY);

  @Feature(feature = FlagFeature.SECURITY)
  public static final FixedOptionKey<String[]> ALLOWED_SQLI_PAYLOADS =
      FixedOptionKey.fixedStringArray("AllowSQLiPayloads", EMPTY_STRING_ARRAY);

  @Feature(feature = FlagFeature.SECURITY)
  public static final FixedOptionKey<Boolean> ALLOW_WINDOWS_SFN =
      FixedOptionKey.fixedBool("AllowWindowsSFN", false);

  /**
   * The default of 16_777_216 equals 16 * 1024 * 1024, which is 2^24.
   */
  @Feature(feature = FlagFeature.SECURITY)
  public static final FixedOptionKey<Integer> DESERIAL_MAX_READ =
      FixedOptionKey.fixedInteger("DeserialMaxRead", 16_777_216);

  /**
   * The default interval is 5; this declaration does not fix a unit for it.
   */
  @Feature(feature = FlagFeature.SECURITY)
  public static final FixedOptionKey<Integer> RULES_AUTORELOAD_INTERVAL =
      FixedOptionKey.fixedInteger("rules.autoreload.interval", 5);

  @Feature(feature = FlagFeature.SECURITY)
  public static final ReloadableOptionKey<String> LEXER_BYTE_ENCODING =
      ReloadableOptionKey.reloadableString("HtmlLexerByteEncoding", EMPTY_STRING);

  @Feature(feature = FlagFeature.SECURITY)
  public static final FixedOptionKey<Boolean> FAST_STRING_LEXING =
      FixedOptionKey.fixedBool("FastStringLexing", true);

    /**
     * The two lexing switches differ in kind: FAST_STRING_LEXING is fixed and defaults to true,
     * while this key is reloadable and defaults to false.
     */
    @Feature(feature = FlagFeature.SECURITY)
  public static final ReloadableOptionKey<Boolean> BUFFERLESS_LEXING =
      ReloadableOptionKey.reloadableBool("BufferlessLexing", false);

  /**
   * The key string is the bare word algorithm, with no dotted prefix.
   */
  @Feature(feature = FlagFeature.SECURITY)
  public static final FixedOptionKey<String> JASYPT_ENCRYPTOR_ALGORITHM =
      FixedOptionKey.fixedString("algorithm", "PBEWITHMD5ANDDES");

  public static final FixedOptionKey<String> DOMAIN_NAME_HOST =
      FixedOptionKey.fixedString("log.DomainNameHost", EMPTY_STRING);

  /**
   * Security Events
   */

  @Feature(feature = FlagFeature.SECURITY_EVENTS)
  public static final FixedOptionKey<String[]> CEF_REDACTION =
      FixedOptionKey.fixedStringArray("log.cef.redaction", EMPTY_STRING_ARRAY);

  @Feature(feature = FlagFeature.SECURITY_EVENTS)
  public static final FixedOptionKey<Boolean> CEF_REDACTION_PII =
      FixedOptionKey.fixedBool("log.cef.redaction.pii", false);

  /**
   * The expression 1024 * 8 is evaluated at compile time to 8192.
   */
  @Feature(feature = FlagFeature.SECURITY_EVENTS)
  public static final ReloadableOptionKey<Integer> CEF_EXTENSION_SIZE_LIMIT =
      ReloadableOptionKey.reloadableInteger("log.cef.size", 1024 * 8); // default limit: 8KB

  /**
   * Logging
   */

  @Feature(feature = FlagFeature.SECURITY_EVENTS)
  @Deprecated
  public static final FixedOptionKey<String> LOG_MODE =
      FixedOptionKey.fixedString("log.mode", "LOCAL");

  @Feature(feature = FlagFeature.SECURITY_EVENTS)
  public static final FixedOptionKey<String> LOG_HOST =
      FixedOptionKey.fixedString("log.host", EMPTY_STRING);

  @Feature(feature = FlagFeature.SECURITY_EVENTS)
  public static final FixedOptionKey<String> LOG_FILE =
      FixedOptionKey.fixedString("log.file", EMPTY_STRING);

  /**
   * This is a plain String rather than a key, and it is reused as the default of
   * LOG_FILE_MAXSIZE_BYTES. The size stays as the text 10MB; nothing here parses it.
   */
  public static final String LOG_FILE_MAXSIZE_BYTES_DEFAULT = "10MB";

  @Feature(feature = FlagFeature.SECURITY_EVENTS)
  public static final FixedOptionKey<String> LOG_FILE_MAXSIZE_BYTES =
      FixedOptionKey.fixedString("log.file.maxsize", LOG_FILE_MAXSIZE_BYTES_DEFAULT);

  /**
   * This key comes from the nullable key family, and its default is the boxed Integer 1.
   */
  @Feature(feature = FlagFeature.SECURITY_EVENTS)
  public static final FixedNullableOptionKey<Integer> NULLABLE_LOG_FILE_MAXINDEX =
	FixedNullableOptionKey.fixedNullableInteger("log.file.maxindex", Integer.valueOf(1));

  /**
   * The default is the boxed constant Boolean.FALSE.
   */
  @Feature(feature = FlagFeature.SECURITY_EVENTS)
  public static final FixedNullableOptionKey<Boolean> NULLABLE_LOG_FILE_ROTATEDAILY =
	FixedNullableOptionKey.fixedNullableBool("log.file.rotatedaily", Boolean.FALSE);

  /**
   * Controller
   */

  @Feature(feature = FlagFeature.PORTAL)
  public static final FixedOptionKey<Boolean> CONTROLLER_PRESENT =
      FixedOptionKey.fixedBool("ControllerPresent", true);

  /**
   * Both portal limits, this one and MAX_EVENTS_DELAY, default to 0.
   */
  @Feature(feature = FlagFeature.PORTAL)
  public static final FixedOptionKey<Integer> MAX_EVENTS_PER_RULE =
      FixedOptionKey.fixedInteger("MaxEventsPerRule", 0);

  @Feature(feature = FlagFeature.PORTAL)
  public static final FixedOptionKey<Integer> MAX_EVENTS_DELAY =
      FixedOptionKey.fixedInteger("MaxEventsDelay", 0);

  /**
   * Agent
   */
  public static final FixedOptionKey<Boolean> LOCK_AGENT_STARTUP =
      FixedOptionKey.fixedBool("LockAgentStartup", false);

}
