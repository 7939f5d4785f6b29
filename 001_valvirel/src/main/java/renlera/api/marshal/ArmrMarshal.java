package renlera.api.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

/**
 * {@code marshal("name"): deserialize(java) rce() | dos() ... endmarshal} or {@code marshal("name"): xxe(...) ... endmarshal}
 */
public interface ArmrMarshal extends ArmrActionableRule {

	ArmrList getArmrDeserializeTypes();

	ArmrBoolean onRemoteCodeExecution();

	ArmrBoolean onDenialOfService();

	/** @return the external entity configuration of an xxe rule, null otherwise */
	ExternalXmlEntityConfig getExternalXmlEntityConfig();
}
