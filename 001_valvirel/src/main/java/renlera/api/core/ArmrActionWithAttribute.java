package renlera.api.core;

import renlera.api.ArmrList;

/**
 * An action that names what it acts on, e.g. {@code protect(connection: secure)} or
 * {@code protect(http-response: new-response, code: 403)}; the other named values form its configuration.
 */
public interface ArmrActionWithAttribute extends ArmrAction {

	ArmrActionTarget getTarget();

	ArmrActionAttribute getAttribute();

	/** @return the action's named values other than the target, message, severity, log and stacktrace */
	ArmrList getConfigMap();
}
