package valvirel.core.file;

import valvirel.core.armr.process.ProcessRuleStorage;

/**
 * Gives the process (execute) rules in force.
 */
public interface ProcessRuleStorageProvider {

    /**
     * @return the current process rule storage, or null when there are no process rules
     */
    ProcessRuleStorage getRuleStorage();
}
