/*
 * Resolves where policy rules come from: a single rules file, which is either the configured
 * option value or rules.armr under the root directory, plus an optional policy directory built by
 * PolicyDir.createfromPath. The first factory derives the configured flag and the file, then
 * delegates to the second, which only assembles the holder. The second factory can also be called
 * directly with a file that has already been chosen.
 */
package valvirel.core.policy;

import java.io.File;

import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.agent.config.OptionValue;
import valvirel.core.events.engine.SystemEventService;

class PolicyConfiguration {

    private static final String DEFAULT_RULES_FILENAME = "rules.armr";

    static PolicyConfiguration resolveAgentConfiguration(SystemEventService systemEventService,
                                                         FixedOptionValue<String> dirOptionValue,
                                                         File rootDir,
                                                         FixedOptionValue<String> policyFileOptionValue) {
        // Computed once and reused, so the flag stored in the result and the choice of file always
        // agree.
        boolean isPolicyFileConfigured = isPolicyFileConfigured(policyFileOptionValue);

        return resolveAgentConfiguration(systemEventService,
                isPolicyFileConfigured,
                policyFileOptionValue,
                resolveRulesFile(isPolicyFileConfigured, policyFileOptionValue, rootDir),
                dirOptionValue);
    }

    static PolicyConfiguration resolveAgentConfiguration(SystemEventService systemEventService,
                                                         boolean isPolicyFileConfigured,
                                                         OptionValue<String> policyFileOptionValue,
                                                         File policyFile,
                                                         FixedOptionValue<String> dirOptionValue) {
        return new PolicyConfiguration(
                policyFileOptionValue,
                isPolicyFileConfigured,
                policyFile,
                PolicyDir.createfromPath(dirOptionValue, systemEventService));
    }

    private static boolean isPolicyFileConfigured(FixedOptionValue<String> policyFileOptionValue) {
        // Only the source of the option is checked; the value itself is not validated here.
        return !OptionSource.DEFAULT.equals(policyFileOptionValue.getSource());
    }

    /**
     * Example: with the option at its DEFAULT source and rootDir /opt/agent, the result is
     * /opt/agent/rules.armr. A configured value is used as given, so a relative value stays
     * relative.
     */
    private static File resolveRulesFile(boolean isPolicyFileConfigured,
                                         FixedOptionValue<String> policyFileOptionValue,
                                         File rootDir) {
        return isPolicyFileConfigured
                ? new File(policyFileOptionValue.getValue())
                : new File(rootDir, DEFAULT_RULES_FILENAME);
    }


    /**
     * The raw option is kept alongside the resolved file, so callers can still see its value and
     * its source.
     */
    private final OptionValue<String> policyFilePathOptionValue;
    private final boolean isPolicyFileConfigured;
    private final File policyFile;
    /**
     * Null when the directory option is an empty string or its setup hit a major error, so callers
     * must check it before use.
     */
    private final PolicyDir policyDir;

    PolicyConfiguration(OptionValue<String> policyFilePathOptionValue,
                        boolean isPolicyFileConfigured,
                        File policyFile,
                        PolicyDir policyDir) {
        this.policyFilePathOptionValue = policyFilePathOptionValue;
        this.isPolicyFileConfigured = isPolicyFileConfigured;
        this.policyFile = policyFile;
        this.policyDir = policyDir;
    }

    OptionValue<String> getPolicyFilePathOptionValue() {
        return policyFilePathOptionValue;
    }

    boolean isPolicyFileConfigured() {
        return isPolicyFileConfigured;
    }

    public File getPolicyFile() {
        return policyFile;
    }

    public PolicyDir getPolicyDir() {
        return policyDir;
    }

}
