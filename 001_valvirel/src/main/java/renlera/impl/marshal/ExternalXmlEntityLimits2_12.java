package renlera.impl.marshal;

import renlera.api.ArmrInteger;
import renlera.api.constants.ArmrMarshalConstants;
import renlera.impl.utils.ObjectUtils;
import renlera.java.ArmrPrimitives;

/**
 * The Class ExternalXmlEntityLimits2_12 wraps the reference limit values in a class to give a single means of calculations such as equals(), hashCode(), append().
 */
public class ExternalXmlEntityLimits2_12 {

	/**
	 * Reported for both limits when the action is ALLOW.
	 */
	private static final ArmrInteger NO_LIMIT = ArmrPrimitives.newArmrInteger(-1);

	private final boolean isAllowAction;
	private final ArmrInteger referenceLimit;
	private final ArmrInteger referenceExpansionLimit;

	/**
	 * Instantiates a new external xml entity limits.
	 *
	 * @param isAllowAction the is allow action
	 * @param referenceLimit the reference limit
	 * @param referenceExpansionLimit the reference expansion limit
	 */
	ExternalXmlEntityLimits2_12(boolean isAllowAction, ArmrInteger referenceLimit, ArmrInteger referenceExpansionLimit) {
		this.isAllowAction = isAllowAction;
		// Nulls are accepted only for ALLOW, because those values are never read or printed then.
		if (!isAllowAction && (referenceLimit == null || referenceExpansionLimit == null)) throw new IllegalArgumentException();
		this.referenceLimit = referenceLimit;
		this.referenceExpansionLimit = referenceExpansionLimit;
	}

	/**
	 * Gets the reference limit.
	 *
	 * @return the reference limit
	 */
	public ArmrInteger getReferenceLimit() {
		// When ALLOW is set, the stored limit is hidden, not cleared.
		return (isAllowAction) ? NO_LIMIT : referenceLimit;
	}

	/**
	 * Gets the reference expansion limit.
	 *
	 * @return the reference expansion limit
	 */
	public ArmrInteger getReferenceExpansionLimit() {
		return (isAllowAction) ? NO_LIMIT : referenceExpansionLimit;
	}

	/**
	 * Append.
	 *
	 * @param builder the builder
	 * @param delimiter the delimiter
	 */
	public void append(StringBuilder builder, String delimiter) {
		// ALLOW writes nothing. Otherwise both limits are always written, even zero or negative,
		// unlike ExternalXmlEntityConfigImpl.
		if (!isAllowAction) {
			builder.append(delimiter).append(ArmrMarshalConstants.REFERENCE_KEY).append(": {").append(ArmrMarshalConstants.REFERENCE_LIMIT_KEY).append(": ").append(referenceLimit).append(", ").append(ArmrMarshalConstants.REFERENCE_EXPANSION_LIMIT_KEY).append(": ").append(referenceExpansionLimit).append("}");
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ExternalXmlEntityLimits2_12))
			return false;
		final ExternalXmlEntityLimits2_12 that = (ExternalXmlEntityLimits2_12) obj;
		// Two ALLOW instances are equal whatever limits they hold. This must stay consistent with
		// hashCode() returning 1 for ALLOW.
		if (isAllowAction && that.isAllowAction) return true;
		if (isAllowAction != that.isAllowAction) return false;
		return ObjectUtils.equals(referenceLimit, that.referenceLimit) && ObjectUtils.equals(referenceExpansionLimit, that.referenceExpansionLimit);
	}

	@Override
	public int hashCode() {
		// The constant 1 matches equals(), which treats every ALLOW instance as equal.
		return (isAllowAction) ? 1 : ObjectUtils.hash(referenceLimit, referenceExpansionLimit);
	}
}
