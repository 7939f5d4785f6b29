/*
 * Holds a URI list plus limits governed by an action type. Null limits take the validator
 * defaults, and when the action is ALLOW both getters report -1 and toString omits the reference
 * block. Equality, hashing and rendering of the limits are delegated to an
 * ExternalXmlEntityLimits2_12, so two ALLOW configs with equal URIs compare equal whatever limits
 * were passed.
 */
package renlera.impl.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrMarshalConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.impl.marshal.validators.v2.ExternalXmlEntityConfigValidator2_12;
import renlera.impl.utils.ObjectUtils;
import renlera.java.ArmrPrimitives;

public class ExternalXmlEntityConfigImpl2_12 implements ExternalXmlEntityConfig {

	private final int hashCode;
	private final ArmrList uris;
	private final ExternalXmlEntityLimits2_12 limits;

	public ExternalXmlEntityConfigImpl2_12(ArmrList uris,
			ArmrActionType actionType,
			ArmrInteger referenceLimit,
			ArmrInteger referenceExpansionLimit) {

		this.uris = (uris == null) ? ArmrList.EMPTY : uris;
		if (referenceLimit == null) referenceLimit = ExternalXmlEntityConfigValidator2_12.DEFAULT_LIMIT;
		if (referenceExpansionLimit == null) referenceExpansionLimit = ExternalXmlEntityConfigValidator2_12.DEFAULT_EXPANSION_LIMIT;
		// Comparing from the constant makes a null action type count as not ALLOW, so the limits
		// are kept, and the non-null defaults set above satisfy the limits constructor's null
		// check.
		this.limits = new ExternalXmlEntityLimits2_12(ArmrActionType.ALLOW.equals(actionType), referenceLimit, referenceExpansionLimit);
		this.hashCode = ObjectUtils.hash(this.uris, limits);
	}

	@Override
	public ArmrList getUris() {
		return uris;
	}

	@Override
	public ArmrInteger getReferenceLimit() {
		return limits.getReferenceLimit();
	}

	@Override
	public ArmrInteger getReferenceExpansionLimit() {
		return limits.getReferenceExpansionLimit();
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder(ArmrMarshalConstants.XXE_KEY.toString()).append("(");
		String delimiter = "";
		if (uris.size().isGreaterThan(ArmrPrimitives.newArmrInteger(0)) == ArmrBoolean.TRUE) {
			builder.append(ArmrMarshalConstants.URI_KEY).append(": ").append(uris);
			// The two tabs indent the reference block that the limits object appends after this
			// delimiter; with no URIs the delimiter stays empty.
			delimiter = ',' + LINE_SEPARATOR + "\t\t";
		}
		limits.append(builder, delimiter);
		builder.append(")").append(LINE_SEPARATOR);
		return builder.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ExternalXmlEntityConfigImpl2_12))
			return false;
		final ExternalXmlEntityConfigImpl2_12 that = (ExternalXmlEntityConfigImpl2_12) obj;
		return ObjectUtils.equals(uris, that.uris) && ObjectUtils.equals(limits, that.limits);
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

}
