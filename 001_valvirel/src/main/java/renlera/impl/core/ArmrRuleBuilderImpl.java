package renlera.impl.core;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRule;
import renlera.java.ArmrPrimitives;
import renlera.java.builder.ArmrMetadataBuilder;
import renlera.java.builder.ArmrRuleBuilder;

import java.util.function.Function;

/**
 * The builder the rule validators fill: the values every rule type shares, and the rule type's own values held by
 * the factory that makes the rule.
 */
public class ArmrRuleBuilderImpl<T extends ArmrRule> implements ArmrRuleBuilder<T> {

	ArmrString ruleName;
	ArmrList targetOSList = ArmrPrimitives.newArmrList(ArmrGeneralConstants.ANY_KEY);
	ArmrMetadata metadata = new ArmrMetadataBuilder().createArmrObject();
	ArmrCode code;
	ArmrAction action;
	ArmrList dataInputs = ArmrList.EMPTY;
	ArmrApiFilter apiFilter;
	private Function<ArmrRuleBuilderImpl<T>, T> factory;

	public ArmrRuleBuilderImpl(Function<ArmrRuleBuilderImpl<T>, T> factory) {
		this.factory = factory;
	}

	/** Sets the factory of a rule whose own values depend on the common ones (e.g. on the action). */
	public ArmrRuleBuilderImpl<T> withFactory(Function<ArmrRuleBuilderImpl<T>, T> factory) {
		this.factory = factory;
		return this;
	}

	public ArmrAction getAction() {
		return action;
	}

	@Override
	public T createArmrRule(ArmrString appName) {
		return factory.apply(this);
	}

	@Override
	public ArmrRuleBuilderImpl<T> addRuleName(ArmrString ruleName) {
		this.ruleName = ruleName;
		return this;
	}

	@Override
	public ArmrRuleBuilderImpl<T> addCode(ArmrCode code) {
		this.code = code;
		return this;
	}

	public ArmrCode getCode() {
		return code;
	}

	public ArmrList getDataInputs() {
		return dataInputs;
	}

	@Override
	public ArmrRuleBuilderImpl<T> addTargetOSList(ArmrList targetOSList) {
		this.targetOSList = targetOSList;
		return this;
	}

	@Override
	public ArmrRuleBuilderImpl<T> addMetadata(ArmrMetadata metadata) {
		this.metadata = metadata;
		return this;
	}

	public ArmrRuleBuilderImpl<T> addAction(ArmrAction action) {
		this.action = action;
		return this;
	}

	public ArmrRuleBuilderImpl<T> addDataInputs(ArmrList dataInputs) {
		this.dataInputs = dataInputs;
		return this;
	}

	public ArmrRuleBuilderImpl<T> addApiFilter(ArmrApiFilter apiFilter) {
		this.apiFilter = apiFilter;
		return this;
	}
}
