/*
 * Holds at most one rule of type T. A second add is rejected and reported as a link error through
 * the event service, and the first rule is kept. clearRules empties the slot so a new rule can be
 * added. Equality and the hash depend only on the stored rule.
 */
package valvirel.core.armr;

import renlera.api.core.ArmrRule;

import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.utils.ObjectsUtils;

public class ArmrSingleRuleStorage<T extends ArmrRule> {

	protected T armrRule;

	protected final ArmrRuleEventService ruleEventService;
	private final String ruleDuplicateMessage;


	public ArmrSingleRuleStorage(ArmrRuleEventService ruleEventService, String ruleDuplicateMessage) {
		this.ruleEventService = ruleEventService;
		this.ruleDuplicateMessage = ruleDuplicateMessage;
	}


	/**
	 * Returns true only when the slot was empty. On rejection, the incoming rule, not the stored
	 * one, is passed to processRuleLinkError.
	 */
	public boolean addRule(T rule) {
		if (armrRule != null) {
			ruleEventService.processRuleLinkError(rule, ruleDuplicateMessage);
			return false;
		}
		armrRule = rule;
		return true;
	}


	public void clearRules() {
		armrRule = null;
	}


	public boolean isEmpty() {
		return (armrRule == null);
	}


	@Override
	public int hashCode() {
		return ObjectsUtils.hash(armrRule);
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof ArmrSingleRuleStorage) {
			ArmrSingleRuleStorage other = (ArmrSingleRuleStorage)obj;
			return ObjectsUtils.equals(armrRule, other.armrRule);
		}
		return false;
	} 

}
