package renlera.api.core;

import renlera.api.ArmrConstant;

public enum ArmrActionType {
	PROTECT("protect"),
	DETECT("detect"),
	ALLOW("allow");

	private final ArmrConstant name;

	ArmrActionType(String name) {
		this.name = new ArmrConstant(name);
	}

	public ArmrConstant getName() {
		return name;
	}

	/** @return the action type of that name, or null */
	public static ArmrActionType fromName(String name) {
		for (ArmrActionType type : values()) {
			if (type.name.toString().equals(name)) return type;
		}
		return null;
	}

	@Override
	public String toString() {
		return name.toString();
	}
}
