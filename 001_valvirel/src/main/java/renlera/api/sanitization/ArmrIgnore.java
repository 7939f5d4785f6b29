package renlera.api.sanitization;

import renlera.api.ArmrList;

/**
 * {@code ignore(attribute: ["id"], payload: ["<b>"])}
 */
public interface ArmrIgnore {

	ArmrList getAttribute();

	ArmrList getPayload();
}
