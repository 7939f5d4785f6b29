/*
 * Immutable pair holding at most one untainted rule and one tainted rule. It is built up one rule
 * at a time by withRule, which routes each rule by DataInputsArmrRuleReader.isTainted.
 */
package valvirel.core.apip.armr.handler;

import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

import valvirel.core.armr.ArmrRulePriority;
import valvirel.core.armr.DataInputsArmrRuleReader;

public final class ApipHandlerSpecification<R>
{

	/**
	 * Returns either a new instance or the given one unchanged, and never mutates it. A rule fills
	 * an empty slot, or replaces the current rule when hasHigerPriority(current, rule) is true.
	 * With a null specification, a tainted rule yields (null, rule).
	 */
	public static <R extends ArmrDataInputsRule & ArmrActionableRule> ApipHandlerSpecification<R> withRule(
		ApipHandlerSpecification<R> specification, R rule, ArmrRulePriority armrRulePriority )
	{
		if( DataInputsArmrRuleReader.isTainted( rule ) )
		{
			if( specification == null )
			{
				return new ApipHandlerSpecification<R>( null, rule );
			}
			if( specification.taintedRule == null ||
				armrRulePriority.hasHigerPriority( specification.taintedRule, rule ) )
			{
				return new ApipHandlerSpecification<R>( specification.untaintedRule, rule );
			}
			return specification;
		}
		else
		{
			if( specification == null )
			{
				return new ApipHandlerSpecification<R>( rule, null );
			}
			if( specification.untaintedRule == null ||
				armrRulePriority.hasHigerPriority( specification.untaintedRule, rule ) )
			{
				return new ApipHandlerSpecification<R>( rule, specification.taintedRule );
			}
			return specification;
		}
	}




	private ApipHandlerSpecification( R untaintedRule, R taintedRule )
	{
		this.untaintedRule = untaintedRule;
		this.taintedRule = taintedRule;
	}

	final R untaintedRule;
	final R taintedRule;

}
