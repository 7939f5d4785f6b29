package renlera.api.http;

import renlera.api.ArmrList;
import renlera.api.core.ArmrDataInputsRule;

/**
 * {@code http("name"): request(paths: ["/app/*"]) xss(policy: strict) protect(...) endhttp}: one feature
 * declaration per rule.
 */
public interface ArmrHttp extends ArmrDataInputsRule {

	ArmrHttpFeaturePattern getSecurityFeature();

	/** @return the {@code paths} of the {@code request(...)} declaration, empty for all */
	ArmrList getUriValues();

	/** @return the injection type of a response-header-injection rule, null otherwise */
	ArmrHttpInjectionType getInjectionType();

	/** @return the configuration of a csrf rule, null otherwise */
	ArmrHttpConfiguration getCsrfConfiguration();

	/** @return the configuration of an xss rule, null otherwise */
	ArmrHttpConfiguration getXssConfiguration();

	/** @return the configuration of an open-redirect rule, null otherwise */
	ArmrHttpConfiguration getOpenRedirectConfiguration();

	/** @return the configuration of an input-validation rule, null otherwise */
	ArmrHttpInputValidation getInputValidation();
}
