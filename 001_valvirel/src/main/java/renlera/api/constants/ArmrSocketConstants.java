package renlera.api.constants;

import renlera.api.ArmrConstant;

/** Names of the socket rule. */
public final class ArmrSocketConstants {

	private ArmrSocketConstants() {
	}

	public static final ArmrConstant ACCEPT_KEY = new ArmrConstant("accept");
	public static final ArmrConstant BIND_KEY = new ArmrConstant("bind");
	public static final ArmrConstant CONNECT_KEY = new ArmrConstant("connect");
	public static final ArmrConstant CLIENT_KEY = new ArmrConstant("client");
	public static final ArmrConstant SERVER_KEY = new ArmrConstant("server");
}
