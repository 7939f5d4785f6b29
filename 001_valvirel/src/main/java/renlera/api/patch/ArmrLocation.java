package renlera.api.patch;

import renlera.api.ArmrList;

/**
 * The location of a patch: its type and target, and the occurrences of the target it applies to
 * ({@code callsite("com/example/Foo.bar()V", occurrences: [1, 3])}); no occurrences means all of them.
 */
public interface ArmrLocation {

	ArmrPatchType getType();

	ArmrList getTarget();

	ArmrList getOccurrences();
}
