package valvirel.core.armr;

import renlera.api.core.ArmrRule;

/**
 * Decides whether the running agent can enforce a rule.
 */
public interface ArmrRuleSupportStrategy {

	boolean supportsArmrRule(ArmrRule rule);
}
