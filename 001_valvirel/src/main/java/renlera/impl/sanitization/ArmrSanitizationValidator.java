package renlera.impl.sanitization;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.sanitization.ArmrIgnore;
import renlera.api.sanitization.ArmrSanitization;
import renlera.impl.core.ArmrRuleBuilderImpl;
import renlera.impl.core.ArmrRuleImpl;
import renlera.impl.core.ArmrRuleValidator;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.Map;

/**
 * <pre>
 * sanitization("name"):
 *   request(paths: ["/app/*"])                     # optional, all paths if not given
 *   undetermined(safe: true, log: true)            # optional, both false if not given
 *   ignore(attribute: ["id"], payload: ["<b>"])    # optional
 *   protect(...) | detect(...)
 * endsanitization
 * </pre>
 */
public class ArmrSanitizationValidator extends ArmrRuleValidator<ArmrSanitization> {

	private static final String UNDETERMINED = "undetermined";
	private static final String SAFE = "safe";
	private static final String LOG = ArmrGeneralConstants.LOG_KEY.toString();
	private static final String IGNORE = "ignore";
	private static final String ATTRIBUTE = "attribute";
	private static final String PAYLOAD = "payload";

	public ArmrSanitizationValidator(ArmrVersion version, Map<String, ArmrList> symbolTable) {
		super(version, symbolTable);
	}

	@Override
	protected ArmrRuleBuilderImpl<ArmrSanitization> createBuilder() throws InvalidArmrRuleException {
		final ArmrList paths = takeRequestPaths();

		boolean safe = false;
		boolean log = false;
		final ArmrList undetermined = take(UNDETERMINED);
		if (undetermined != null) {
			positional(UNDETERMINED, undetermined, 0);
			final Map<String, ArmrObject> values = named(UNDETERMINED, undetermined, SAFE, LOG);
			safe = values.containsKey(SAFE) && bool(SAFE, values.get(SAFE)) == ArmrBoolean.TRUE;
			log = values.containsKey(LOG) && bool(LOG, values.get(LOG)) == ArmrBoolean.TRUE;
		}

		Ignore ignore = null;
		final ArmrList ignoreParameters = take(IGNORE);
		if (ignoreParameters != null) {
			positional(IGNORE, ignoreParameters, 0);
			final Map<String, ArmrObject> values = named(IGNORE, ignoreParameters, ATTRIBUTE, PAYLOAD);
			if (values.isEmpty()) throw invalid("ignore(...) takes attribute and/or payload");
			ignore = new Ignore(values.containsKey(ATTRIBUTE) ? strings(ATTRIBUTE, values.get(ATTRIBUTE)) : ArmrList.EMPTY,
					values.containsKey(PAYLOAD) ? strings(PAYLOAD, values.get(PAYLOAD)) : ArmrList.EMPTY);
		}

		final boolean undeterminedSafe = safe;
		final boolean undeterminedLog = log;
		final Ignore finalIgnore = ignore;
		final ArmrRuleBuilderImpl<ArmrSanitization> builder = new ArmrRuleBuilderImpl<>(
				b -> new ArmrSanitizationImpl(b, paths, undeterminedSafe, undeterminedLog, finalIgnore));
		takeAction(builder, ArmrActionType.PROTECT, ArmrActionType.DETECT);
		return builder;
	}

	static final class ArmrSanitizationImpl extends ArmrRuleImpl implements ArmrSanitization {

		private final ArmrList uriPaths;
		private final boolean undeterminedSafe;
		private final boolean undeterminedLog;
		private final ArmrIgnore ignore;

		ArmrSanitizationImpl(ArmrRuleBuilderImpl<ArmrSanitization> builder, ArmrList uriPaths, boolean undeterminedSafe,
				boolean undeterminedLog, ArmrIgnore ignore) {
			super(ArmrRuleType.SANITIZATION, builder);
			this.uriPaths = uriPaths;
			this.undeterminedSafe = undeterminedSafe;
			this.undeterminedLog = undeterminedLog;
			this.ignore = ignore;
		}

		@Override
		public ArmrList getUriPaths() {
			return uriPaths;
		}

		@Override
		public ArmrBoolean areUndeterminedValuesSafe() {
			return ArmrBoolean.valueOf(undeterminedSafe);
		}

		@Override
		public ArmrBoolean isUndeterminedValuesLoggingOn() {
			return ArmrBoolean.valueOf(undeterminedLog);
		}

		@Override
		public ArmrBoolean hasIgnore() {
			return ArmrBoolean.valueOf(ignore != null);
		}

		@Override
		public ArmrIgnore getIgnore() {
			return ignore;
		}
	}

	private static final class Ignore implements ArmrIgnore {

		private final ArmrList attribute;
		private final ArmrList payload;

		Ignore(ArmrList attribute, ArmrList payload) {
			this.attribute = attribute;
			this.payload = payload;
		}

		@Override
		public ArmrList getAttribute() {
			return attribute;
		}

		@Override
		public ArmrList getPayload() {
			return payload;
		}
	}
}
