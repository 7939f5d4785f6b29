package renlera.api.core;

import renlera.api.ArmrConstant;

public enum ArmrRuleType {
	DNS,
	FILESYSTEM,
	HTTP,
	LIBRARY,
	MARSHAL,
	PATCH,
	PROCESS,
	RAPIDPATCH,
	SANITIZATION,
	SOCKET,
	SQL;

	public ArmrConstant getName() {
		return new ArmrConstant(toString());
	}

	/** @return the rule type a rule declaration starts with, e.g. {@code http}, or null */
	public static ArmrRuleType fromName(String name) {
		for (ArmrRuleType type : values()) {
			if (type.toString().equals(name)) return type;
		}
		return null;
	}

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
