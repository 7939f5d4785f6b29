package valvirel.core.armr;

import renlera.api.core.ArmrActionableRule;

/**
 * Comparator of rule priority.
 * <p/>
 * This class defines comparison logic. The overriding condition is: if two rules are equally prioritized,
 * then order of these rules stored in the list is not overridden. They remain the same in priority as they
 * were at the time of loading them in this order into the list.
 *
 */
public interface ArmrRulePriority {
	/**
	 * Must return true only when rule strictly outranks existingRule. A tie returns false, so the
	 * rule loaded earlier keeps its place.
	 */
	boolean hasHigerPriority(ArmrActionableRule rule, ArmrActionableRule existingRule);


	ArmrRulePriority ACTION_AND_SEVERITY = new ArmrRulePriority() {
		@Override
		public boolean hasHigerPriority(ArmrActionableRule rule, ArmrActionableRule existingRule) {
			// The greater action type wins. Severity is compared only when the action types are
			// equal.
			int compare = rule.getAction().getActionType().compareTo(existingRule.getAction().getActionType());
			if(compare < 0) {
				return false;
			}

			if(compare > 0) {
				return true;
			}

			return rule.getAction().getSeverity().compareTo(existingRule.getAction().getSeverity()) > 0;
		}
	};


	/**
	 * An allowing rule never outranks another rule, and any other rule outranks an existing
	 * allowing rule. Two allowing rules therefore compare as a tie.
	 */
	ArmrRulePriority ALLOW_OR_MOST_RESTRICTIVE = new ArmrRulePriority() {
		@Override
		public boolean hasHigerPriority(ArmrActionableRule rule, ArmrActionableRule existingRule) {
			if(ArmrRuleReader.isAllowed(rule)) {
				return false;
			}

			if(ArmrRuleReader.isAllowed(existingRule)) {
				return true;
			}

			return rule.getAction().getActionType().compareTo(existingRule.getAction().getActionType()) > 0;
		}
	};
}
