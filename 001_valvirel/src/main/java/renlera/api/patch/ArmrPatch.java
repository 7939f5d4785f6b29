package renlera.api.patch;

import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrRule;

/**
 * {@code patch("name"): function(...) entry() code(language: java): ... endcode endpatch}
 */
public interface ArmrPatch extends ArmrRule {

	ArmrFunction getFunction();

	ArmrLocation getLocation();

	ArmrCode getCode();
}
