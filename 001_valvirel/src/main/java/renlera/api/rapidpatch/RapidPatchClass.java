package renlera.api.rapidpatch;

import renlera.api.ArmrObject;
import renlera.api.ArmrString;

/**
 * {@code class(name: "com/example/Foo"): base64 of the class file endclass}
 */
public interface RapidPatchClass extends ArmrObject {

	ArmrString getName();

	ArmrString getBodyBase64();
}
