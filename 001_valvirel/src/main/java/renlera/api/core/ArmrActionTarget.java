package renlera.api.core;

import renlera.api.ArmrConstant;

public enum ArmrActionTarget {
	CONNECTION("connection"),
	HTTP_RESPONSE("http-response");

	private final ArmrConstant name;

	ArmrActionTarget(String name) {
		this.name = new ArmrConstant(name);
	}

	public ArmrConstant getName() {
		return name;
	}

	/** @return the target of that name, or null */
	public static ArmrActionTarget fromName(ArmrConstant name) {
		for (ArmrActionTarget target : values()) {
			if (target.name.equals(name)) return target;
		}
		return null;
	}

	@Override
	public String toString() {
		return name.toString();
	}
}
