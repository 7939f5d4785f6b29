/*
 * Wraps one SQL injection rule and reads its settings once at construction: taint sources, vendor,
 * the failed-attempt, successful-attempt and permit flags from its injection type, and the protect
 * and log flags. The storage queries these flags to decide where the rule is kept. logEvent turns
 * a match into an event sent to the event service along with the rule limiter's verdict. Equality
 * and hashing depend on the wrapped rule alone.
 */
package valvirel.core.armr.sqli;

import renlera.api.ArmrBoolean;
import renlera.api.sql.ArmrSql;
import renlera.api.sql.ArmrSqlInjectionType;
import renlera.api.sql.ArmrVendor;

import java.util.EnumSet;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleEventExtensions;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.ObjectsUtils;

public class ArmrSqlRuleWrapper
{
	private final ArmrSql	rule;
	private final ArmrRuleLimiter	ruleLimiter;
	private final ArmrRuleEventService	ruleEventService;
	private final EnumSet<TaintSource>		taintSources;
	private final ArmrVendor				vendor;
	private final boolean					isFailedAttempt;
	private final boolean					isProtect;
	private final boolean					isSuccessfulAttempt;
	private final boolean					shouldLog;
	private final boolean					shouldPermitQueryProvided;

	public ArmrSqlRuleWrapper(ArmrSql rule, ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService)
	{
		this.rule = rule;
		this.ruleLimiter = ruleLimiter;
		this.ruleEventService = ruleEventService;
		taintSources = ArmrRuleReader.createTaintSources(rule.getDataInputs());
		vendor = rule.getVendor();
		final ArmrSqlInjectionType injectionType = rule.getSqlInjectionType();
		// The three injection flags count as set only when the value is ArmrBoolean.TRUE; any
		// other value reads as false.
		isFailedAttempt = injectionType.onFailedAttempt() == ArmrBoolean.TRUE;
		isProtect = ArmrRuleReader.isProtect(rule);
		isSuccessfulAttempt = injectionType.onSuccessfulAttempt() == ArmrBoolean.TRUE;
		shouldLog = ArmrRuleReader.shouldLog(rule);
		shouldPermitQueryProvided = injectionType.shouldPermitQueryProvided() == ArmrBoolean.TRUE;
	}

	public ArmrSql getRule()
	{
		return rule;
	}

	/**
	 * Does nothing when logging is off. Otherwise the caller's extensions are added first, then
	 * extensions built from taintData and the rule's taint sources. The event then goes to the
	 * service together with whether the limiter reports the rule above its limit.
	 */
	void logEvent(String causeMessage, final ArmrRuleEventExtensionContainer eventExtensions, TaintData[] taintData)
	{
		if(!shouldLog)
		{
			return;
		}

		ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(rule, causeMessage);
		eventExtensions.addExtensions(event);
		ArmrTaintedRuleEventExtensions.buildEventExtensions(taintData, taintSources).addExtensions(event);
		ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(rule));
	}

	public EnumSet<TaintSource> getTaintSources()
	{
		return taintSources;
	}

	public ArmrVendor getVendor()
	{
		return vendor;
	}

	public boolean isProtect()
	{
		return isProtect;
	}

	public boolean isFailedAttempt()
	{
		return isFailedAttempt;
	}

	public boolean isSuccessfulAttempt()
	{
		return isSuccessfulAttempt;
	}

	public boolean shouldPermitQueryProvided()
	{
		return shouldPermitQueryProvided;
	}
	
	/**
	 * Hash matches equals, which compares only the wrapped rule, so two wrappers of the same rule
	 * are equal whatever limiter or event service they hold.
	 */
	@Override
	public int hashCode()
	{
		return rule.hashCode();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if ((obj instanceof ArmrSqlRuleWrapper) == false)
		{
			return false;
		}
		ArmrSqlRuleWrapper other = (ArmrSqlRuleWrapper) obj;
		return ObjectsUtils.equals(rule, other.rule);
	}
}
