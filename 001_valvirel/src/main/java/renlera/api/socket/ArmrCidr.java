package renlera.api.socket;

import renlera.api.ArmrInteger;

/**
 * An IPv4 network, {@code a.b.c.d/n}.
 */
public interface ArmrCidr {

	ArmrIpAddress getIpAddress();

	ArmrInteger getMaskLength();
}
