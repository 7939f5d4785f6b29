package valvirel.core.armr;

import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;

/**
 * The services the rule backends and storages share: the rule event service and the limiters of the rules' events.
 */
public final class ArmrRuleServices {

	private final ArmrRuleEventService ruleEventService;
	private final ArmrRuleLimiterFactory ruleLimiterFactory;

	public ArmrRuleServices(ArmrRuleEventService ruleEventService, ArmrRuleLimiterFactory ruleLimiterFactory) {
		this.ruleEventService = ruleEventService;
		this.ruleLimiterFactory = ruleLimiterFactory;
	}

	public ArmrRuleEventService getRuleEventService() {
		return ruleEventService;
	}

	public ArmrRuleLimiterFactory getRuleLimiterFactory() {
		return ruleLimiterFactory;
	}
}
