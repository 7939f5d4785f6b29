package renlera.api.apiprotect;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;

/**
 * Restricts a rule to the http requests it is reached from: {@code api(any)} or {@code api("/admin/*", ...)}.
 */
public interface ArmrApiFilter {

	ArmrBoolean onAllTargets();

	ArmrList getUrlPatterns();
}
