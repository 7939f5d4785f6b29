package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrString;

/**
 * The action of a rule, e.g. {@code protect(message: "denied", severity: 7, stacktrace: full)}.
 */
public interface ArmrAction {

	ArmrActionType getActionType();

	ArmrInteger getSeverity();

	/** @return the {@code message}, empty if none is given */
	ArmrString getLogMessage();

	/** @return whether events are logged: {@code log: false} turns them off */
	ArmrBoolean shouldLog();

	ArmrBoolean hasStacktrace();

	ArmrConstant getStacktrace();
}
