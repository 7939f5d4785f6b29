package renlera.impl.core;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;

/**
 * What every rule has: a name, its app, the operating systems it targets and its metadata; and, for the rule types
 * that declare them, the action, the data inputs and the api filter.
 */
public abstract class ArmrRuleImpl implements ArmrRule {

	private final ArmrRuleType ruleType;
	private final ArmrString ruleName;
	private final ArmrList targetOSList;
	private final ArmrMetadata metadata;
	private final ArmrAction action;
	private final ArmrList dataInputs;
	private final ArmrApiFilter apiFilter;
	private ArmrApp app;

	protected ArmrRuleImpl(ArmrRuleType ruleType, ArmrString ruleName, ArmrList targetOSList, ArmrMetadata metadata,
			ArmrAction action, ArmrList dataInputs, ArmrApiFilter apiFilter) {
		this.ruleType = ruleType;
		this.ruleName = ruleName;
		this.targetOSList = targetOSList;
		this.metadata = metadata;
		this.action = action;
		this.dataInputs = dataInputs;
		this.apiFilter = apiFilter;
	}

	protected ArmrRuleImpl(ArmrRuleType ruleType, ArmrRuleBuilderImpl<?> builder) {
		this(ruleType, builder.ruleName, builder.targetOSList, builder.metadata, builder.action, builder.dataInputs,
				builder.apiFilter);
	}

	void setApp(ArmrApp app) {
		this.app = app;
	}

	@Override
	public ArmrString getRuleName() {
		return ruleName;
	}

	@Override
	public ArmrApp getApp() {
		return app;
	}

	@Override
	public ArmrRuleType getRuleType() {
		return ruleType;
	}

	@Override
	public ArmrList getTargetOSList() {
		return targetOSList;
	}

	@Override
	public ArmrMetadata getMetadata() {
		return metadata;
	}

	public ArmrAction getAction() {
		return action;
	}

	public ArmrList getDataInputs() {
		return dataInputs;
	}

	public ArmrApiFilter getApiFilter() {
		return apiFilter;
	}

	@Override
	public String toString() {
		return ruleType + "(\"" + ruleName + "\")";
	}
}
