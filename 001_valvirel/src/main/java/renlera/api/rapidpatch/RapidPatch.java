package renlera.api.rapidpatch;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRule;

/**
 * {@code rapidpatch("name"): class(name: "com/example/Foo"): ... endclass endrapidpatch}: replacement class files.
 */
public interface RapidPatch extends ArmrRule {

	ArmrString getName();

	/** @return the {@link RapidPatchClass}es */
	ArmrList getClasses();
}
