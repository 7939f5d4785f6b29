package renlera.api.core;

import renlera.api.ArmrConstant;

public enum ArmrActionAttribute {
	// connection
	SECURE(ArmrActionTarget.CONNECTION, "secure"),
	UPGRADE_TLS(ArmrActionTarget.CONNECTION, "upgrade-tls"),
	// http-response
	NEW_RESPONSE(ArmrActionTarget.HTTP_RESPONSE, "new-response"),
	SET_HEADER(ArmrActionTarget.HTTP_RESPONSE, "set-header");

	private final ArmrActionTarget target;
	private final ArmrConstant name;

	ArmrActionAttribute(ArmrActionTarget target, String name) {
		this.target = target;
		this.name = new ArmrConstant(name);
	}

	public ArmrActionTarget getTarget() {
		return target;
	}

	public ArmrConstant getName() {
		return name;
	}

	/** @return the attribute of that name for that target, or null */
	public static ArmrActionAttribute fromName(ArmrActionTarget target, ArmrConstant name) {
		for (ArmrActionAttribute attribute : values()) {
			if (attribute.target == target && attribute.name.equals(name)) return attribute;
		}
		return null;
	}

	@Override
	public String toString() {
		return name.toString();
	}
}
