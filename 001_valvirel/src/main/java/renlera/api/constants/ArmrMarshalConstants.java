package renlera.api.constants;

import renlera.api.ArmrConstant;

/** Names of the marshal rule. */
public final class ArmrMarshalConstants {

	private ArmrMarshalConstants() {
	}

	public static final ArmrConstant DESERIALIZE_KEY = new ArmrConstant("deserialize");
	public static final ArmrConstant RCE_KEY = new ArmrConstant("rce");
	public static final ArmrConstant DOS_KEY = new ArmrConstant("dos");
	public static final ArmrConstant XXE_KEY = new ArmrConstant("xxe");
	public static final ArmrConstant URI_KEY = new ArmrConstant("uri");
	public static final ArmrConstant REFERENCE_KEY = new ArmrConstant("reference");
	public static final ArmrConstant REFERENCE_LIMIT_KEY = new ArmrConstant("limit");
	public static final ArmrConstant REFERENCE_EXPANSION_LIMIT_KEY = new ArmrConstant("expansion-limit");
}
