package renlera.impl.rapidpatch;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.rapidpatch.RapidPatch;
import renlera.api.rapidpatch.RapidPatchClass;
import renlera.impl.core.ArmrRuleImpl;
import renlera.java.ArmrPrimitives;

import java.util.List;

public class RapidPatchImpl extends ArmrRuleImpl implements RapidPatch {

	private final ArmrList classes;

	public RapidPatchImpl(ArmrString appName, ArmrString ruleName, ArmrMetadata metadata, List<RapidPatchClass> classes) {
		super(ArmrRuleType.RAPIDPATCH, ruleName, ArmrPrimitives.newArmrList(ArmrGeneralConstants.ANY_KEY), metadata,
				null, ArmrList.EMPTY, null);
		this.classes = ArmrPrimitives.newArmrList(classes.toArray(new RapidPatchClass[0]));
	}

	@Override
	public ArmrString getName() {
		return getRuleName();
	}

	@Override
	public ArmrList getClasses() {
		return classes;
	}
}
