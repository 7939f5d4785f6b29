package valvirel.core.apip.armr.handler;

import renlera.api.core.ArmrRule;

import java.util.EnumSet;

import valvirel.core.armr.handler.RuleUsageReport;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintSwitch;

/**
 * A {@link RuleUsageReport} that also switches tainting on for the sources the tainted rules need while the rules
 * are in force, and off again when they are cleared.
 */
public final class ApipRuleUsageAndTaintReport<R extends ArmrRule>
{
	private final TaintSwitch taintSwitch;
	private final EnumSet<TaintSource> taintSources;
	private final RuleUsageReport<R> ruleUsageReport;

	ApipRuleUsageAndTaintReport( TaintSwitch taintSwitch, EnumSet<TaintSource> taintSources,
		RuleUsageReport<R> ruleUsageReport )
	{
		this.taintSwitch = taintSwitch;
		this.taintSources = taintSources;
		this.ruleUsageReport = ruleUsageReport;
	}

	/**
	 * Issues the rules' link events and enables tainting for their sources.
	 */
	public void commit()
	{
		ruleUsageReport.commit();
		taintSwitch.setTaintingEnabled( taintSources );
	}

	/**
	 * Issues the rules' unlink and unload events and disables tainting for their sources.
	 */
	public void clear()
	{
		ruleUsageReport.clear();
		taintSwitch.setTaintingDisabled( taintSources );
	}
}
