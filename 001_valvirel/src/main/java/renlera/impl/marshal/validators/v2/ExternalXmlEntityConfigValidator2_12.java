package renlera.impl.marshal.validators.v2;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.core.ArmrActionType;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.marshal.ExternalXmlEntityConfigImpl2_12;
import renlera.java.ArmrPrimitives;

/**
 * From ARMR 2.12 an xxe rule that protects or detects has reference limits even when it gives none (these
 * defaults, the JDK's own entityExpansionLimit and entityReplacementLimit), and an allow rule has none.
 */
public class ExternalXmlEntityConfigValidator2_12 implements Validatable<ExternalXmlEntityConfig, InvalidArmrRuleException> {

	public static final ArmrInteger DEFAULT_LIMIT = ArmrPrimitives.newArmrInteger(64000);
	public static final ArmrInteger DEFAULT_EXPANSION_LIMIT = ArmrPrimitives.newArmrInteger(3000000);

	private final ArmrList uris;
	private final ArmrActionType actionType;
	private final ArmrInteger referenceLimit;
	private final ArmrInteger referenceExpansionLimit;

	public ExternalXmlEntityConfigValidator2_12(ArmrList uris, ArmrActionType actionType, ArmrInteger referenceLimit,
			ArmrInteger referenceExpansionLimit) {
		this.uris = uris;
		this.actionType = actionType;
		this.referenceLimit = referenceLimit;
		this.referenceExpansionLimit = referenceExpansionLimit;
	}

	@Override
	public ExternalXmlEntityConfig validate() throws InvalidArmrRuleException {
		if (ArmrActionType.ALLOW.equals(actionType) && (referenceLimit != null || referenceExpansionLimit != null)) {
			throw new InvalidArmrRuleException("an xxe rule that allows has no reference limits");
		}
		return new ExternalXmlEntityConfigImpl2_12(uris, actionType, referenceLimit, referenceExpansionLimit);
	}
}
