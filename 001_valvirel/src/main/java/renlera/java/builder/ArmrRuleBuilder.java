package renlera.java.builder;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRule;

/**
 * Collects the values of a validated rule and makes the rule.
 */
public interface ArmrRuleBuilder<T extends ArmrRule> {

	T createArmrRule(ArmrString appName);

	ArmrRuleBuilder<T> addRuleName(ArmrString ruleName);

	ArmrRuleBuilder<T> addCode(ArmrCode code);

	ArmrRuleBuilder<T> addTargetOSList(ArmrList targetOSList);

	ArmrRuleBuilder<T> addMetadata(ArmrMetadata metadata);
}
