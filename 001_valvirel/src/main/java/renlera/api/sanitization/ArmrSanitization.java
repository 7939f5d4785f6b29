package renlera.api.sanitization;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

/**
 * {@code sanitization("name"): request(paths: [...]) undetermined(safe: true, log: true) ignore(...) ... endsanitization}
 */
public interface ArmrSanitization extends ArmrActionableRule {

	ArmrList getUriPaths();

	ArmrBoolean areUndeterminedValuesSafe();

	ArmrBoolean isUndeterminedValuesLoggingOn();

	ArmrBoolean hasIgnore();

	ArmrIgnore getIgnore();
}
