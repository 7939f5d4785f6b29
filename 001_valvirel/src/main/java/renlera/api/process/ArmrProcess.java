package renlera.api.process;

import renlera.api.ArmrList;
import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrDataInputsRule;

/**
 * {@code process("name"): execute("/bin/sh", ...) ... endprocess}
 */
public interface ArmrProcess extends ArmrDataInputsRule, ArmrApiFilterRule {

	ArmrList getProcessList();
}
