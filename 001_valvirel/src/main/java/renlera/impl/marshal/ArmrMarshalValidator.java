package renlera.impl.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrMarshalConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.impl.core.ArmrRuleBuilderImpl;
import renlera.impl.core.ArmrRuleImpl;
import renlera.impl.core.ArmrRuleValidator;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.marshal.validators.v2.ExternalXmlEntityConfigValidator2_12;

import java.util.Map;

import static renlera.java.ArmrPrimitives.newArmrList;
import static renlera.java.ArmrPrimitives.newArmrVersion;
import static renlera.java.ArmrPrimitives.toJavaBoolean;

/**
 * <pre>
 * marshal("name"):
 *   deserialize(java, rce | dos)
 *   protect(...) | detect(...)
 * endmarshal
 *
 * marshal("name"):
 *   xxe(uri: ["http://example.com/a.dtd"], reference: {limit: 10, expansion-limit: 1000})   # both optional
 *   protect(...) | detect(...) | allow(...)
 * endmarshal
 * </pre>
 */
public class ArmrMarshalValidator extends ArmrRuleValidator<ArmrMarshal> {

	private static final ArmrVersion XXE_LIMITS_VERSION = newArmrVersion(2, 12);

	public ArmrMarshalValidator(ArmrVersion version, Map<String, ArmrList> symbolTable) {
		super(version, symbolTable);
	}

	@Override
	protected ArmrRuleBuilderImpl<ArmrMarshal> createBuilder() throws InvalidArmrRuleException {
		final String deserialize = ArmrMarshalConstants.DESERIALIZE_KEY.toString();
		final String xxe = ArmrMarshalConstants.XXE_KEY.toString();
		final String declaration = takeOneOf(deserialize, xxe);
		if (declaration == null) throw invalid("missing declaration, one of " + deserialize + " or " + xxe);
		final ArmrList parameters = take(declaration);
		if (declaration.equals(xxe)) {
			return readXxe(parameters);
		}

		positional(deserialize, parameters, 2);
		if (toJavaBoolean(parameters.contains(ArmrMarshalConstants.RCE_KEY)) == toJavaBoolean(parameters.contains(ArmrMarshalConstants.DOS_KEY))
				|| !toJavaBoolean(parameters.contains(ArmrGeneralConstants.JAVA_KEY))) {
			throw invalid("deserialize(...) takes java and one of rce or dos");
		}
		final boolean rce = toJavaBoolean(parameters.contains(ArmrMarshalConstants.RCE_KEY));
		final ArmrRuleBuilderImpl<ArmrMarshal> builder = new ArmrRuleBuilderImpl<>(
				b -> new ArmrMarshalImpl(b, newArmrList(ArmrGeneralConstants.JAVA_KEY), rce, !rce, null));
		takeAction(builder, ArmrActionType.PROTECT, ArmrActionType.DETECT);
		return builder;
	}

	private ArmrRuleBuilderImpl<ArmrMarshal> readXxe(ArmrList parameters) throws InvalidArmrRuleException {
		positional("xxe", parameters, 0);
		final Map<String, ArmrObject> values = named("xxe", parameters, ArmrMarshalConstants.URI_KEY.toString(),
				ArmrMarshalConstants.REFERENCE_KEY.toString());
		final ArmrObject uri = values.get(ArmrMarshalConstants.URI_KEY.toString());
		final ArmrList uris = uri == null ? null : strings("xxe uri", uri);
		ArmrInteger limit = null;
		ArmrInteger expansionLimit = null;
		final ArmrObject reference = values.get(ArmrMarshalConstants.REFERENCE_KEY.toString());
		if (reference != null) {
			if (!(reference instanceof ArmrList)) throw invalid("xxe reference must be {limit: n, expansion-limit: n}");
			final Map<String, ArmrObject> limits = named("xxe reference", (ArmrList) reference,
					ArmrMarshalConstants.REFERENCE_LIMIT_KEY.toString(), ArmrMarshalConstants.REFERENCE_EXPANSION_LIMIT_KEY.toString());
			final ArmrObject givenLimit = limits.get(ArmrMarshalConstants.REFERENCE_LIMIT_KEY.toString());
			final ArmrObject givenExpansion = limits.get(ArmrMarshalConstants.REFERENCE_EXPANSION_LIMIT_KEY.toString());
			limit = givenLimit == null ? null : integer("xxe reference limit", givenLimit, 0, Integer.MAX_VALUE);
			expansionLimit = givenExpansion == null ? null : integer("xxe reference expansion-limit", givenExpansion, 0, Integer.MAX_VALUE);
		}

		final ArmrRuleBuilderImpl<ArmrMarshal> builder = new ArmrRuleBuilderImpl<>(null);
		takeAction(builder, ArmrActionType.PROTECT, ArmrActionType.DETECT, ArmrActionType.ALLOW);
		final ExternalXmlEntityConfig config;
		if (toJavaBoolean(version.greaterOrEqualThan(XXE_LIMITS_VERSION))) {
			try {
				config = new ExternalXmlEntityConfigValidator2_12(uris, builder.getAction().getActionType(), limit, expansionLimit).validate();
			} catch (InvalidArmrRuleException e) {
				throw invalid(e.getMessage());
			}
		} else {
			config = new ExternalXmlEntityConfigImpl(uris, limit, expansionLimit);
		}
		return builder.withFactory(b -> new ArmrMarshalImpl(b, ArmrList.EMPTY, false, false, config));
	}

	static final class ArmrMarshalImpl extends ArmrRuleImpl implements ArmrMarshal {

		private final ArmrList deserializeTypes;
		private final boolean rce;
		private final boolean dos;
		private final ExternalXmlEntityConfig externalXmlEntityConfig;

		ArmrMarshalImpl(ArmrRuleBuilderImpl<ArmrMarshal> builder, ArmrList deserializeTypes, boolean rce, boolean dos,
				ExternalXmlEntityConfig externalXmlEntityConfig) {
			super(ArmrRuleType.MARSHAL, builder);
			this.deserializeTypes = deserializeTypes;
			this.rce = rce;
			this.dos = dos;
			this.externalXmlEntityConfig = externalXmlEntityConfig;
		}

		@Override
		public ArmrList getArmrDeserializeTypes() {
			return deserializeTypes;
		}

		@Override
		public ArmrBoolean onRemoteCodeExecution() {
			return ArmrBoolean.valueOf(rce);
		}

		@Override
		public ArmrBoolean onDenialOfService() {
			return ArmrBoolean.valueOf(dos);
		}

		@Override
		public ExternalXmlEntityConfig getExternalXmlEntityConfig() {
			return externalXmlEntityConfig;
		}
	}
}
