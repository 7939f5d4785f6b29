/*
 * Holds an immutable external-entity setting made of a URI list and two reference limits. Any null
 * argument becomes an empty list or zero, so every getter returns a value. The hash is computed
 * once from the same three fields that equals compares. toString prints only the parts that are
 * non-empty or above zero.
 */
package renlera.impl.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrMarshalConstants;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.impl.utils.ObjectUtils;
import renlera.java.ArmrPrimitives;

public class ExternalXmlEntityConfigImpl implements ExternalXmlEntityConfig {

	/**
	 * Shared zero that serves both as the null default and as the threshold deciding which parts
	 * toString prints.
	 */
	private static final ArmrInteger ZERO = ArmrPrimitives.newArmrInteger(0);

	private final int hashCode;
	private final ArmrList uris;
	private final ArmrInteger referenceLimit;
	private final ArmrInteger referenceExpansionLimit;

	public ExternalXmlEntityConfigImpl() {
		this(ArmrList.EMPTY, ZERO, ZERO);
	}

	public ExternalXmlEntityConfigImpl(ArmrList uris, ArmrInteger referenceLimit, ArmrInteger referenceExpansionLimit) {
		this.uris = (uris == null) ? ArmrList.EMPTY : uris;
		this.referenceLimit = (referenceLimit == null) ? ZERO : referenceLimit;
		this.referenceExpansionLimit = (referenceExpansionLimit == null) ? ZERO : referenceExpansionLimit;
		// Hashed after the null defaults are applied, so a config built with nulls hashes like one
		// built with an empty list and zeros, matching equals.
		this.hashCode = ObjectUtils.hash(this.uris, this.referenceLimit, this.referenceExpansionLimit);
	}

	@Override
	public ArmrList getUris() {
		return uris;
	}

	@Override
	public ArmrInteger getReferenceLimit() {
		return referenceLimit;
	}

	@Override
	public ArmrInteger getReferenceExpansionLimit() {
		return referenceExpansionLimit;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(ArmrMarshalConstants.XXE_KEY).append("(");
		String delimiter = "";
		// Each section and field is printed only when above zero; for example an empty list, limit
		// 5 and expansion 0 give the XXE key, then the reference key with only the limit entry 5
		// inside braces.
		if (uris.size().isGreaterThan(ZERO) == ArmrBoolean.TRUE) {
			builder.append(ArmrMarshalConstants.URI_KEY).append(": ").append(uris);
			delimiter = ',' + LINE_SEPARATOR + '\t';
		}
		// The delimiter is reset inside this block so the first limit entry printed has no leading
		// separator.
		if (referenceLimit.isGreaterThan(ZERO) == ArmrBoolean.TRUE || referenceExpansionLimit.isGreaterThan(ZERO) == ArmrBoolean.TRUE) {
			builder.append(delimiter).append(ArmrMarshalConstants.REFERENCE_KEY).append(": {");
			delimiter = "";
			if (referenceLimit.isGreaterThan(ZERO) == ArmrBoolean.TRUE) {
				builder.append(ArmrMarshalConstants.REFERENCE_LIMIT_KEY).append(": ").append(referenceLimit);
				delimiter = ", ";
			}
			if (referenceExpansionLimit.isGreaterThan(ZERO) == ArmrBoolean.TRUE) {
				builder.append(delimiter).append(ArmrMarshalConstants.REFERENCE_EXPANSION_LIMIT_KEY).append(": ").append(referenceExpansionLimit);
			}
			builder.append("}");
		}
		builder.append(")").append(LINE_SEPARATOR);
		return builder.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ExternalXmlEntityConfigImpl))
			return false;
		final ExternalXmlEntityConfigImpl that = (ExternalXmlEntityConfigImpl) obj;
		return ObjectUtils.equals(uris, that.uris) && ObjectUtils.equals(referenceLimit, that.referenceLimit) && ObjectUtils.equals(referenceExpansionLimit, that.referenceExpansionLimit);
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

}
