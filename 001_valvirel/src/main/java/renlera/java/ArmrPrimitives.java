package renlera.java;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrFloat;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrVersion;

/**
 * Makes ARMR values from Java values and back.
 */
public final class ArmrPrimitives {

	private ArmrPrimitives() {
	}

	public static ArmrConstant newArmrConstant(String value) {
		return new ArmrConstant(value);
	}

	public static ArmrString newArmrString(String value) {
		return new ArmrString(value);
	}

	public static ArmrInteger newArmrInteger(int value) {
		return new ArmrInteger(value);
	}

	public static ArmrFloat newArmrFloat(float value) {
		return new ArmrFloat(value);
	}

	public static ArmrList newArmrList(ArmrObject... objects) {
		return objects.length == 0 ? ArmrList.EMPTY : new ArmrList(objects);
	}

	public static ArmrNamedValue newArmrNamedValue(ArmrConstant name, ArmrObject value) {
		return new ArmrNamedValue(name, value);
	}

	public static ArmrVersion newArmrVersion(int major, int minor) {
		return new ArmrVersion(major, minor);
	}

	public static boolean toJavaBoolean(ArmrBoolean value) {
		return value == ArmrBoolean.TRUE;
	}

	public static int toJavaInt(ArmrInteger value) {
		return value.intValue();
	}
}
