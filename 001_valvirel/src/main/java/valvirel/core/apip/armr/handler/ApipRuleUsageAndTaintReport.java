package valvirel.core.apip.armr.handler;

import renlera.api.core.ArmrRule;

import java.util.EnumSet;

import valvirel.core.armr.handler.RuleUsageReport;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintSwitch;

/**
 * The {@link RuleUsageReport} of the rules an {@link ApipOperationHandlerMaker} compiled, together with the
 * taint sources their tainted handlers need: {@link #commit()} logs the rule links and turns these sources on,
 * {@link #clear()} unloads the rules and turns them off again.
 */
public final class ApipRuleUsageAndTaintReport<R extends ArmrRule>
{

	ApipRuleUsageAndTaintReport( TaintSwitch taintSwitch, EnumSet<TaintSource> taintSources, RuleUsageReport<R> ruleUsageReport )
	{
		this.taintSwitch = taintSwitch;
		this.taintSources = taintSources;
		this.ruleUsageReport = ruleUsageReport;
	}


	public void commit()
	{
		ruleUsageReport.commit();
		taintSwitch.setTaintingEnabled( taintSources );
	}


	public void clear()
	{
		taintSwitch.setTaintingDisabled( taintSources );
		ruleUsageReport.clear();
	}


	private final TaintSwitch taintSwitch;
	private final EnumSet<TaintSource> taintSources;
	private final RuleUsageReport<R> ruleUsageReport;

}
