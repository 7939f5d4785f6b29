/*
 * Wraps one XSS rule and precomputes the values the XSS checks read: taint sources from its data
 * inputs, whether its action is allow or detect, whether it logs, and whether strict policy is
 * absent. The first constructor reads action and logging from the rule. The second takes an
 * explicit action and never logs. logEvent builds a rule execution event for a final payload, with
 * its taint pattern and source extensions. Equality and hashing depend only on the wrapped rule.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrNamedValue;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import java.util.EnumSet;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleEventExtensions;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.cef.TaintPattern;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.ObjectsUtils;
import valvirel.core.utils.StringUtils;

public class HttpXssRuleWrapper {
	
	private final ArmrHttp rule;
	private final EnumSet<TaintSource> taintSources;
	private final boolean isAllowedOrDetect;
	private final boolean shouldLog;
	/**
	 * False exactly when the rule's XSS configuration map has the policy key set to the strict
	 * value.
	 */
	private final boolean isSafeInjectionEnabled;
	private final ArmrRuleLimiter ruleLimiter;
	private final ArmrRuleEventService ruleEventService;

    HttpXssRuleWrapper(ArmrHttp rule, ArmrRuleLimiter ruleLimiter,
                       ArmrRuleEventService ruleEventService) {
		this.rule = rule;
		this.ruleLimiter = ruleLimiter;
		this.ruleEventService = ruleEventService;
		this.taintSources = ArmrRuleReader.createTaintSources(rule.getDataInputs());
		this.isAllowedOrDetect = ArmrRuleReader.isAllowedOrDetect(rule);
		this.shouldLog = ArmrRuleReader.shouldLog(rule);
		this.isSafeInjectionEnabled = !hasPolicyStrictOptionSet(rule);
	}

    /**
     * Uses the given action instead of the rule's and sets shouldLog false, so logEvent does
     * nothing for wrappers built here.
     */
    HttpXssRuleWrapper(ArmrHttp rule,ArmrActionType action,
		ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService) {
		this.rule = rule;
		this.ruleLimiter = ruleLimiter;
		this.ruleEventService = ruleEventService;
		this.taintSources = ArmrRuleReader.createTaintSources(rule.getDataInputs());
		this.isAllowedOrDetect = ArmrRuleReader.isAllowedOrDetect(action);
		this.shouldLog = false;
		this.isSafeInjectionEnabled = !hasPolicyStrictOptionSet(rule);
	}
	
	/**
	 * Get the underlying rule
	 * 
	 * @return the underlying rule.
	 */
	@Deprecated
	public ArmrHttp getRule() {
		return rule;
	}

	/**
	 * Log an event if the rule specifies the event should be logged.
	 *
	 * @param finalPayload the final payload (sent to page)
	 * @param finalPayloadTaint the taint information for the final payload
	 */
	public void logEvent(String finalPayload, TaintData[] finalPayloadTaint) {
		// Returns before building any event when logging is off.
		if (shouldLog == false) {
			return;
		}
		ArmrRuleEvent _event = ArmrRuleEventCreator.createRuleExecutionEvent(rule, finalPayload);
		_event.addSystemExtension("payload", finalPayload);
		_event.addSystemExtension("taintPattern", TaintPattern.map(finalPayloadTaint, 
			StringUtils.length(finalPayload)));
		ArmrTaintedRuleEventExtensions.buildEventExtensions(finalPayloadTaint, taintSources)
			.addExtensions(_event);
		// The event limit is checked with this wrapper's own limiter against the wrapped rule.
		ruleEventService.processEvent(_event, ruleLimiter.isAboveLimit(rule));
	}

	/**
	 * Indicate if we can safely inject the final payload
	 *
	 * @return true if we can inject the final payload, false otherwise
	 */
	public boolean isSafeInjectionEnabled() {
		return isSafeInjectionEnabled;
	}
	
	/**
	 * Get the taint sources for the rule.
	 *
	 * @return the taint sources
	 */
	public EnumSet<TaintSource> getTaintSources() {
		return taintSources;
	}

	@Override
	public int hashCode() {
		return rule.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof HttpXssRuleWrapper)){
			return false;
		}
		HttpXssRuleWrapper that = (HttpXssRuleWrapper)other;
		// Two wrappers for the same rule are equal even if they were built with different actions.
		return ObjectsUtils.equals(this.rule, that.rule);
	}

	public boolean isAllowedOrDetect(){
		return isAllowedOrDetect;
	}

	private static boolean hasPolicyStrictOptionSet(ArmrHttp rule) {
		// Scans the entries of the rule's XSS config map and returns true on the first one named
		// by POLICY_KEY whose value equals STRICT_KEY. No match, including an empty map, gives
		// false.
		ArmrObjectIterator objectIterator = rule.getXssConfiguration()
				.getConfigMap().getObjectIterator();
		while (ArmrPrimitives.toJavaBoolean(objectIterator.hasNext())) {
			ArmrNamedValue attributeElement = (ArmrNamedValue) objectIterator.next();
			if (ArmrHttpConstants.POLICY_KEY.equals(attributeElement.getName()) &&
					ArmrHttpConstants.STRICT_KEY.equals(attributeElement.getArmrObject())) {
				return true;
			}
		}
		return false;
	}
}
