package renlera.api.dns;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrDataInputsRule;

/**
 * {@code dns("name"): lookup("host.example.com") | lookup(any) ... enddns}
 */
public interface ArmrDns extends ArmrDataInputsRule, ArmrApiFilterRule {

	ArmrObject getLookupTarget();

	ArmrBoolean onAllTargets();
}
