/*
 * Routes debug output for embedded patch code (its generated source, each execution and each
 * failure) to the VM log through one process-wide logger. configure picks either the no-op logger,
 * when debug is off or none of the three show options is set, or an anonymous logger that checks
 * its own flag on every call, logging compilation and execution as info and failures as warnings.
 * instance() needs configure to have run first; otherwise it reports through BuiltInSelfTest and
 * then returns the stored value, which is null until configured. Configuration reads the option
 * values once, so later option changes are not picked up.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrLocation;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.config.OptionValue;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.utils.ThrowableUtils;

/**
 * Logging responsible for debugging a {@link CodeBlock}, which is an embedded Java patch expression.
 */
public abstract class CodeBlockLogger
{
    /**
     * Drops every message; chosen whenever Configuration.isEnabled is false.
     */
    public static final CodeBlockLogger NOOP = new CodeBlockLogger()
    {
        @Override
        void showCompilation(String debugDetail, ArmrLocation armrLocation, String sourceCode) {}
        @Override
        void showCodeExecution(CodeImpl codeImpl) {}
        @Override
        void showPatchError(Throwable compilationError) {}
        @Override
        void showPatchError(CharSequence message) {}
    };

    /**
     * Snapshot of the debug options; the compilation option object is also kept so its full
     * property name can head the source listing.
     */
    public static final class Configuration
    {
        final boolean                  isDebug;
        final OptionValue<Boolean> showCompilationOptionValue;
        final boolean                  shouldShowCompilation;
        final boolean                  shouldShowExecution;
        final boolean                  shouldShowErrors;

        public static Configuration configure(boolean isDebug, AgentOptions agentOptions) {
            // The execution and error options are unwrapped to booleans here, while the
            // compilation option is passed whole and unwrapped in the constructor.
            return new Configuration(isDebug,
                agentOptions.get(DebugOptionsAgentConfig.SHOW_PATCH_COMPILATION),
                agentOptions.get(DebugOptionsAgentConfig.SHOW_PATCH_EXECUTION).getValue(),
                agentOptions.get(DebugOptionsAgentConfig.SHOW_PATCH_ERRORS).getValue());
        }

        public Configuration(boolean isDebug,
                             OptionValue<Boolean> showCompilationOptionValue,
                             boolean shouldShowExecution,
                             boolean shouldShowErrors)
        {
            this.isDebug = isDebug;
            this.showCompilationOptionValue = showCompilationOptionValue;
            this.shouldShowCompilation = showCompilationOptionValue.getValue();
            this.shouldShowExecution = shouldShowExecution;
            this.shouldShowErrors = shouldShowErrors;
        }

        private boolean isEnabled() {
            // Example: isDebug false gives NOOP even when all three show flags are true; isDebug
            // true with all three flags false also gives NOOP.
            return this.isDebug && (this.shouldShowCompilation || this.shouldShowExecution || this.shouldShowErrors);
        }
    }

    public static void configure(final Configuration configuration) {
        // Each call replaces the logger that instance() returns; loggers callers already fetched
        // keep the old configuration.
        instance = makeInstance(configuration);
    }

    /**
     * Message produced when a {@code CodeBlock} is compiled.
     * @param debugDetail detail to identify the instruction that contains the code block.
     * @param armrLocation debug location of the patch.
     * @param sourceCode source code of the {@code CodeBlock} compiled.
     */
    abstract void showCompilation(String debugDetail, ArmrLocation armrLocation, String sourceCode);

    /**
     * Message produced when a {@code CodeImpl} that was previously built from a {@link CodeBlock}
     * is executed.
     * @param codeImpl the object being executed.
     */
    abstract void showCodeExecution(CodeImpl codeImpl);

    /**
     * Message produced when compilation or execution of an ARMR patch fails.
     * @param error the exception that occurred.
     */
    abstract void showPatchError(Throwable error);

    /**
     * Message produced when compilation or execution of an ARMR patch fails.
     * @param message information to output.
     */
    abstract void showPatchError(CharSequence message);

    private static CodeBlockLogger instance = null;

    public static CodeBlockLogger instance() {
        // Guards against use before configure has run.
        if (instance == null) {
            BuiltInSelfTest.ENVIRONMENT.fail("CodeBlockLogger is not configured");
        }
        return instance;
    }

    private static CodeBlockLogger makeInstance(final Configuration configuration)
    {
        if (!configuration.isEnabled()) {
            return NOOP;
        }
        // Each method below rechecks its own flag because this logger is built as soon as any one
        // of the three flags is on.
        return new CodeBlockLogger()
        {
            private final LogCategory LOG_CATEGORY = LogCategory.ARMR;

            @Override
            void showCompilation(String debugDetail, ArmrLocation armrLocation, String sourceCode)
            {
                if (configuration.shouldShowCompilation) {
                    VMLog.info(LOG_CATEGORY,
                        CodeBlockLogger.sourceCodeMessage(configuration.showCompilationOptionValue,
                            debugDetail, armrLocation, sourceCode));
                }
            }

            @Override
            void showCodeExecution(CodeImpl codeImpl)
            {
                if (configuration.shouldShowExecution) {
                    // Reads the rule name and function name from codeImpl.patchRule, so both
                    // codeImpl and its rule must be non-null.
                    VMLog.info(LOG_CATEGORY, "executing patch '" + codeImpl.patchRule.getRuleName() + "' for " +
                        codeImpl.patchRule.getFunction().getFunctionName());
                }
            }

            @Override
            void showPatchError(Throwable compilationError)
            {
                if (configuration.shouldShowErrors) {
                    // Logs the exception class name, then the full rendering from ThrowableUtils
                    // on the next line.
                    VMLog.warn(LOG_CATEGORY, "ARMR patch failed with " + compilationError.getClass().getName() +
                        "\n" + ThrowableUtils.toString(compilationError));
                }
            }

            @Override
            void showPatchError(CharSequence message) {
                if (configuration.shouldShowErrors) {
                    VMLog.warn(LOG_CATEGORY, message.toString());
                }
            }
        };
    }

    static String sourceCodeMessage(OptionValue<Boolean> showCompilationOption,
                                            String debugDetail,
                                            ArmrLocation armrLocation,
                                            String sourceCode)
    {
        StringBuilder debugStringBuilder = new StringBuilder();
        // The header names the option that produced this output; the function and location lines
        // below it are indented by five spaces instead of carrying a number.
        debugStringBuilder.append("Oceanic debug (").append(showCompilationOption.getFullPropertyName()).append("):\n");
        addLinePrefixNA(debugStringBuilder);
        debugStringBuilder.append("function(\"").append(debugDetail).append("\")\n");
        addLinePrefixNA(debugStringBuilder);
        debugStringBuilder.append(armrLocation).append("\n");

        int lineNumber = 0;
        // split drops trailing empty strings, so trailing blank lines get no number; example:
        // "a\nb\n" yields two lines, prefixed [  1] and [  2].
        String[] lines = sourceCode.split("\n");
        for (String line : lines)
        {
            lineNumber++;
            addLinePrefix(debugStringBuilder, lineNumber);
            debugStringBuilder.append(line).append('\n');
        }
        return debugStringBuilder.toString();
    }

    static void addLinePrefix(StringBuilder codeBlock, int count)
    {
        // %3d pads to three columns: 7 becomes "[  7] ", while 1234 still prints in full as
        // "[1234] ", one column wider.
        codeBlock.append("[").append(String.format("%3d", count)).append("] ");
    }

    private static void addLinePrefixNA(StringBuilder codeBlock)
    {
        codeBlock.append("     ");
    }
}
