package valvirel.core.armr;

import renlera.api.core.ArmrDataInputsRule;
import renlera.java.ArmrPrimitives;

/**
 * Reads the {@code input(...)} declaration of a rule.
 */
public final class DataInputsArmrRuleReader {

	private DataInputsArmrRuleReader() {
	}

	/**
	 * @return true if the rule applies to tainted data only, that is, declares at least one input
	 */
	public static boolean isTainted(ArmrDataInputsRule rule) {
		return !ArmrPrimitives.toJavaBoolean(rule.getDataInputs().isEmpty());
	}
}
