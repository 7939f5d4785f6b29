package renlera.api.core;

import renlera.api.ArmrList;

/**
 * A rule that may be restricted to tainted data: {@code input(http, database, deserialization)}.
 */
public interface ArmrDataInputsRule extends ArmrActionableRule {

	/** @return the {@link ArmrInput}s of the rule, empty if it declares none */
	ArmrList getDataInputs();
}
