package renlera.api.socket;

import renlera.api.ArmrInteger;

/**
 * An IPv4 address as a 32-bit integer.
 */
public interface ArmrIpAddress {

	ArmrInteger getIp();
}
