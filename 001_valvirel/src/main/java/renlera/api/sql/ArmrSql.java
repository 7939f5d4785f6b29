package renlera.api.sql;

import renlera.api.core.ArmrDataInputsRule;

/**
 * {@code sql("name"): vendor(mysql) injection(successful-attempt) ... endsql}
 */
public interface ArmrSql extends ArmrDataInputsRule {

	ArmrVendor getVendor();

	ArmrSqlInjectionType getSqlInjectionType();
}
