package valvirel.core.file;

import valvirel.core.armr.process.ProcessRuleStorage;

/**
 * Gives the process hooks the process rules in force.
 */
public interface ProcessRuleStorageProvider {

    /**
     * @return the storage of the process rules in force, or null if none is
     */
    ProcessRuleStorage getRuleStorage();
}
