package valvirel.core.apip.armr.handler;

import renlera.api.core.ArmrRule;

import java.util.EnumSet;

import valvirel.core.armr.handler.RuleUsageReport;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintSwitch;

/**
 * The {@link RuleUsageReport} of the handlers an {@link ApipOperationHandlerMaker} made, with the taint sources their
 * tainted rules rely on: {@link #commit()} also turns tainting of those sources on, {@link #clear()} turns it off again.
 */
public final class ApipRuleUsageAndTaintReport<R extends ArmrRule> {

    private final TaintSwitch taintSwitch;
    private final EnumSet<TaintSource> taintSources;
    private final RuleUsageReport<R> ruleUsageReport;

    ApipRuleUsageAndTaintReport(TaintSwitch taintSwitch, EnumSet<TaintSource> taintSources,
                                RuleUsageReport<R> ruleUsageReport) {
        this.taintSwitch = taintSwitch;
        this.taintSources = taintSources;
        this.ruleUsageReport = ruleUsageReport;
    }

    public void commit() {
        ruleUsageReport.commit();
        taintSwitch.setTaintingEnabled(taintSources);
    }

    public void clear() {
        taintSwitch.setTaintingDisabled(taintSources);
        ruleUsageReport.clear();
    }
}
