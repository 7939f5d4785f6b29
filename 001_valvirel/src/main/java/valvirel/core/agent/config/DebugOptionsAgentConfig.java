package valvirel.core.agent.config;

import valvirel.core.config.FlagFeature;

/**
 * All debug options (diagnostics, tracing and tuning of the agent's internals) should be explicitly listed here.
 */
public final class DebugOptionsAgentConfig {

  private static final String[] EMPTY_STRING_ARRAY = new String[0];
  private static final String EMPTY_STRING = "";

  /**
   * Debug logging
   */

  @Feature(feature = FlagFeature.DEBUG_LOGGING)
  public static final FixedOptionKey<String> DEBUG_LOG =
      FixedOptionKey.fixedString("debug.log", EMPTY_STRING);

  @Feature(feature = FlagFeature.DEBUG_LOGGING)
  public static final FixedOptionKey<Integer> DEBUG_LOG_NUMBER_CALLERS =
      FixedOptionKey.fixedInteger("debug.log.callers", 0);

  @Feature(feature = FlagFeature.DEBUG_LOGGING)
  public static final FixedOptionKey<String[]> DEBUG_LOG_CATEGORY =
      FixedOptionKey.fixedStringArray("debug.log.category", EMPTY_STRING_ARRAY);

  @Feature(feature = FlagFeature.DEBUG_LOGGING)
  public static final FixedOptionKey<String[]> BUILT_IN_SELF_TEST =
      FixedOptionKey.fixedStringArray("debug.BuiltInSelfTest", EMPTY_STRING_ARRAY);

  @Feature(feature = FlagFeature.DEBUG_LOGGING)
  public static final FixedOptionKey<Boolean> TRACE_HOOKS =
      FixedOptionKey.fixedBool("debug.TraceHooks", false);

  @Feature(feature = FlagFeature.DEBUG_LOGGING)
  public static final FixedOptionKey<Boolean> TRACE_MODULE_SUPPORT =
      FixedOptionKey.fixedBool("debug.TraceModuleSupport", false);

  @Feature(feature = FlagFeature.DEBUG_LOGGING)
  public static final FixedOptionKey<Boolean> TRACE_EXCEPTIONS =
      FixedOptionKey.fixedBool("debug.TraceExceptions", false);

  @Feature(feature = FlagFeature.DEBUG_LOGGING)
  public static final FixedOptionKey<String[]> TRACE_EXCEPTIONS_ENABLE =
      FixedOptionKey.fixedStringArray("debug.TraceExceptions.enable", EMPTY_STRING_ARRAY);

  @Feature(feature = FlagFeature.DEBUG_LOGGING)
  public static final FixedOptionKey<String[]> TRACE_EXCEPTIONS_DISABLE =
      FixedOptionKey.fixedStringArray("debug.TraceExceptions.disable", EMPTY_STRING_ARRAY);

  /**
   * Recompiler
   */

  @Feature(feature = FlagFeature.DEBUG_LOGGING)
  public static final FixedOptionKey<String> LOG_COMPILATION =
      FixedOptionKey.fixedString("debug.LogCompilation", EMPTY_STRING);

  @Feature(feature = FlagFeature.DEBUG_LOGGING)
  public static final FixedOptionKey<String[]> VERBOSE_CLASS_LOADING =
      FixedOptionKey.fixedStringArray("debug.VerboseClassLoading", EMPTY_STRING_ARRAY);

  @Feature(feature = FlagFeature.DEBUG_LOGGING)
  public static final FixedOptionKey<String[]> SKIP_CLASS_RECOMPILATION =
      FixedOptionKey.fixedStringArray("debug.SkipClassRecompilation", EMPTY_STRING_ARRAY);

  @Feature(feature = FlagFeature.DEBUG_LOGGING)
  public static final FixedOptionKey<String> COARSE_GRAINED_PATCH_LOG_FILE =
      FixedOptionKey.fixedString("debug.CoarseGrainedPatchLogFile", EMPTY_STRING);

  /**
   * ARMR patches
   */

  @Feature(feature = FlagFeature.SECURITY)
  public static final FixedOptionKey<Boolean> SHOW_PATCH_COMPILATION =
      FixedOptionKey.fixedBool("debug.ShowPatchCompilation", false);

  @Feature(feature = FlagFeature.SECURITY)
  public static final FixedOptionKey<Boolean> SHOW_PATCH_EXECUTION =
      FixedOptionKey.fixedBool("debug.ShowPatchExecution", false);

  @Feature(feature = FlagFeature.SECURITY)
  public static final FixedOptionKey<Boolean> SHOW_PATCH_ERRORS =
      FixedOptionKey.fixedBool("debug.ShowPatchErrors", false);

  /**
   * Servlet output
   */

  @Feature(feature = FlagFeature.SECURITY)
  public static final FixedOptionKey<String> DISABLE_OUTPUT_VERIFIERS =
      FixedOptionKey.fixedString("debug.DisableOutputVerifiers", EMPTY_STRING);

  @Feature(feature = FlagFeature.SECURITY)
  public static final ReloadableOptionKey<Boolean> DISABLE_BYTE_LEXING =
      ReloadableOptionKey.reloadableBool("debug.DisableByteLexing", false);

  @Feature(feature = FlagFeature.SECURITY)
  public static final ReloadableOptionKey<Boolean> DISABLE_NON_ASCII_LEXING =
      ReloadableOptionKey.reloadableBool("debug.DisableNonASCIILexing", false);

  /**
   * TAINTING
   */

  @Feature(feature = FlagFeature.TAINTING)
  public static final FixedOptionKey<Boolean> USE_INTERNAL_SOURCES =
      FixedOptionKey.fixedBool("debug.UseInternalSources", false);

  @Feature(feature = FlagFeature.TAINTING)
  public static final FixedOptionKey<String[]> TRACE_MEMORY_TAINTING =
      FixedOptionKey.fixedStringArray("debug.TraceMemoryTainting", EMPTY_STRING_ARRAY);

  @Feature(feature = FlagFeature.TAINTING)
  public static final FixedOptionKey<Boolean> USE_OBJECT_HEADER_TAINTING =
      FixedOptionKey.fixedBool("debug.UseObjectHeaderTainting", true);

  @Feature(feature = FlagFeature.TAINTING)
  public static final FixedOptionKey<Integer> MAX_TAINT_DATA_FLOWS =
      FixedOptionKey.fixedInteger("debug.MaxTaintDataFlows", 1 << 17);

  @Feature(feature = FlagFeature.TAINTING)
  public static final FixedOptionKey<Boolean> USE_ATOMIC_TRACING =
      FixedOptionKey.fixedBool("debug.UseAtomicTracing", false);

  @Feature(feature = FlagFeature.TAINTING)
  public static final FixedOptionKey<Boolean> USE_WEAK_TRACING =
      FixedOptionKey.fixedBool("debug.UseWeakTracing", false);

  @Feature(feature = FlagFeature.TAINTING)
  public static final FixedOptionKey<Boolean> USE_TRACE_COLLECTOR =
      FixedOptionKey.fixedBool("debug.UseTraceCollector", false);

  @Feature(feature = FlagFeature.TAINTING)
  public static final FixedOptionKey<Boolean> LOG_TRACE_COLLECTOR =
      FixedOptionKey.fixedBool("debug.LogTraceCollector", false);

  @Feature(feature = FlagFeature.TAINTING)
  public static final FixedOptionKey<Boolean> RUN_TRACE_COMPACTION =
      FixedOptionKey.fixedBool("debug.RunTraceCompaction", false);

  @Feature(feature = FlagFeature.TAINTING)
  public static final FixedOptionKey<Boolean> RUN_TRACE_COLLECTOR_AFTER_SYSTEM_COLLECTOR =
      FixedOptionKey.fixedBool("debug.RunTraceCollectorAfterSystemCollector", false);

  @Feature(feature = FlagFeature.TAINTING)
  public static final FixedOptionKey<Integer> TRACE_COLLECTOR_INTERVAL =
      FixedOptionKey.fixedInteger("debug.TraceCollectorInterval", 1000);

  @Feature(feature = FlagFeature.TAINTING)
  public static final FixedOptionKey<Integer> TRACE_COLLECTOR_YIELD =
      FixedOptionKey.fixedInteger("debug.TraceCollectorYield", 10000);

  @Feature(feature = FlagFeature.TAINTING)
  public static final FixedOptionKey<Integer> TRACE_COLLECTOR_YIELD_INTERVAL =
      FixedOptionKey.fixedInteger("debug.TraceCollectorYieldInterval", 0);

  private DebugOptionsAgentConfig() {
  }
}
