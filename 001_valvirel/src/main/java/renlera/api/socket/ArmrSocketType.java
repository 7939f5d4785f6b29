package renlera.api.socket;

import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrSocketConstants;

/**
 * The side of a socket an operation names: {@code connect(client: ...)}, {@code accept(server: ...)}.
 */
public enum ArmrSocketType {
	CLIENT(ArmrSocketConstants.CLIENT_KEY),
	SERVER(ArmrSocketConstants.SERVER_KEY);

	private final ArmrConstant name;

	ArmrSocketType(ArmrConstant name) {
		this.name = name;
	}

	public ArmrConstant getName() {
		return name;
	}

	@Override
	public String toString() {
		return name.toString();
	}
}
