package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * The sources of tainted data a rule may be restricted to with {@code input(...)}. The validators put these very
 * instances in {@link ArmrDataInputsRule#getDataInputs()}, so they compare with {@code ==}.
 */
public enum ArmrInput implements ArmrObject {
	HTTP("http"),
	DATABASE("database"),
	DESERIALIZATION("deserialization");

	private final String name;

	ArmrInput(String name) {
		this.name = name;
	}

	/** @return the input of that name, or null */
	public static ArmrInput fromName(ArmrObject name) {
		for (ArmrInput input : values()) {
			if (name instanceof ArmrConstant && input.name.equals(name.toString())) return input;
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
