package renlera.api.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;

/**
 * {@code input-validation(parameters, targets: ["id"], matchers: [integer], regex: "[0-9]+")}
 */
public interface ArmrHttpInputValidation {

	ArmrHttpValidationType getType();

	ArmrList getTargets();

	/** @return the {@link renlera.api.http.matchers.ArmrPatternMatcher}s and {@link renlera.api.http.matchers.ArmrHttpMethodMatcher}s */
	ArmrList getBuiltInMatchers();

	ArmrBoolean hasRegexPattern();

	ArmrString getRegexPattern();
}
