package renlera.impl.sql;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.sql.ArmrSql;
import renlera.api.sql.ArmrSqlInjectionType;
import renlera.api.sql.ArmrVendor;
import renlera.impl.core.ArmrRuleBuilderImpl;
import renlera.impl.core.ArmrRuleImpl;
import renlera.impl.core.ArmrRuleValidator;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.List;
import java.util.Map;

/**
 * <pre>
 * sql("name"):
 *   vendor(mysql, options: ["ansiquotes"])      # vendor(any) if not given
 *   injection(successful-attempt | failed-attempt, permit: query-provided)
 *   input(http)                                  # optional
 *   protect(...) | detect(...)
 * endsql
 * </pre>
 */
public class ArmrSqlValidator extends ArmrRuleValidator<ArmrSql> {

	private static final String SUCCESSFUL_ATTEMPT = "successful-attempt";
	private static final String FAILED_ATTEMPT = "failed-attempt";
	private static final String QUERY_PROVIDED = "query-provided";

	public ArmrSqlValidator(ArmrVersion version, Map<String, ArmrList> symbolTable) {
		super(version, symbolTable);
	}

	@Override
	protected ArmrRuleBuilderImpl<ArmrSql> createBuilder() throws InvalidArmrRuleException {
		ArmrConstant vendorName = ArmrGeneralConstants.ANY_KEY;
		ArmrList options = ArmrList.EMPTY;
		final ArmrList vendor = take("vendor");
		if (vendor != null) {
			final List<ArmrObject> name = positional("vendor", vendor, 1);
			if (name.isEmpty()) throw invalid("vendor(...) names the database vendor");
			vendorName = constant("vendor", name.get(0));
			final ArmrObject givenOptions = named("vendor", vendor, "options").get("options");
			options = givenOptions == null ? ArmrList.EMPTY : strings("vendor options", givenOptions);
		}

		final ArmrList injection = require("injection");
		final List<ArmrObject> attempt = positional("injection", injection, 1);
		if (attempt.isEmpty() || !(SUCCESSFUL_ATTEMPT.equals(attempt.get(0).toString()) || FAILED_ATTEMPT.equals(attempt.get(0).toString()))) {
			throw invalid("injection(...) is either " + SUCCESSFUL_ATTEMPT + " or " + FAILED_ATTEMPT);
		}
		final ArmrObject permit = named("injection", injection, "permit").get("permit");
		if (permit != null && !QUERY_PROVIDED.equals(permit.toString())) {
			throw invalid("injection permit must be " + QUERY_PROVIDED + ", not " + permit);
		}
		final boolean successful = SUCCESSFUL_ATTEMPT.equals(attempt.get(0).toString());

		final ArmrConstant finalVendorName = vendorName;
		final ArmrList finalOptions = options;
		final ArmrRuleBuilderImpl<ArmrSql> builder = new ArmrRuleBuilderImpl<>(b -> new ArmrSqlImpl(b,
				new Vendor(finalVendorName, finalOptions), new InjectionType(successful, permit != null)));
		takeRequiredDataInputs(builder, "injection");
		takeAction(builder, ArmrActionType.PROTECT, ArmrActionType.DETECT);
		return builder;
	}

	static final class ArmrSqlImpl extends ArmrRuleImpl implements ArmrSql {

		private final ArmrVendor vendor;
		private final ArmrSqlInjectionType injectionType;

		ArmrSqlImpl(ArmrRuleBuilderImpl<ArmrSql> builder, ArmrVendor vendor, ArmrSqlInjectionType injectionType) {
			super(ArmrRuleType.SQL, builder);
			this.vendor = vendor;
			this.injectionType = injectionType;
		}

		@Override
		public ArmrVendor getVendor() {
			return vendor;
		}

		@Override
		public ArmrSqlInjectionType getSqlInjectionType() {
			return injectionType;
		}
	}

	private static final class Vendor implements ArmrVendor {

		private final ArmrConstant name;
		private final ArmrList options;

		Vendor(ArmrConstant name, ArmrList options) {
			this.name = name;
			this.options = options;
		}

		@Override
		public ArmrConstant getName() {
			return name;
		}

		@Override
		public ArmrList getOptions() {
			return options;
		}
	}

	private static final class InjectionType implements ArmrSqlInjectionType {

		private final boolean successful;
		private final boolean permitQueryProvided;

		InjectionType(boolean successful, boolean permitQueryProvided) {
			this.successful = successful;
			this.permitQueryProvided = permitQueryProvided;
		}

		@Override
		public ArmrBoolean onSuccessfulAttempt() {
			return ArmrBoolean.valueOf(successful);
		}

		@Override
		public ArmrBoolean onFailedAttempt() {
			return ArmrBoolean.valueOf(!successful);
		}

		@Override
		public ArmrBoolean shouldPermitQueryProvided() {
			return ArmrBoolean.valueOf(permitQueryProvided);
		}
	}
}
