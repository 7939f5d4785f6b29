package renlera.api.sql;

import renlera.api.ArmrBoolean;

/**
 * {@code injection(successful-attempt | failed-attempt, permit: query-provided)}
 */
public interface ArmrSqlInjectionType {

	ArmrBoolean onSuccessfulAttempt();

	ArmrBoolean onFailedAttempt();

	ArmrBoolean shouldPermitQueryProvided();
}
