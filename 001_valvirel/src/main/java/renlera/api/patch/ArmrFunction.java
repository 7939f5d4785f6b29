package renlera.api.patch;

import renlera.api.ArmrList;
import renlera.api.ArmrString;

/**
 * The function a patch applies to: {@code function("com/example/Foo.bar(I)V", checksums: ["..."])}.
 */
public interface ArmrFunction {

	ArmrString getFunctionName();

	ArmrList getChecksums();
}
