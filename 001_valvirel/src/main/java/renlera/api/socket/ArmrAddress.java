package renlera.api.socket;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrString;

/**
 * The host of a socket target: exactly one of an IPv4 address, a host name or a CIDR.
 */
public interface ArmrAddress {

	ArmrBoolean hasIpAddress();

	ArmrString getIpAddress();

	ArmrBoolean hasHostname();

	ArmrString getHostname();

	ArmrBoolean hasCidr();

	ArmrCidr getCidr();
}
