/*
 * Pairs an ARMR CIDR with a matcher built once from its address and mask length, so lookups can
 * test membership without rebuilding the mask.
 */
package valvirel.core.armr.socket;

import renlera.api.socket.ArmrCidr;

import static renlera.java.ArmrPrimitives.toJavaInt;

class ArmrCidrWrapper
{
	final ArmrCidr armrCidr;

	private final CidrMatcher cidrMatcher;

	ArmrCidrWrapper(ArmrCidr armrCidr)
	{
		this.armrCidr= armrCidr;
		this.cidrMatcher= CidrMatcher.fromAddressAndMaskLength(
			toJavaInt(armrCidr.getIpAddress().getIp()), toJavaInt(armrCidr.getMaskLength())
		);
	}

	boolean contains(int address)
	{
		return this.cidrMatcher.contains(address);
	}
}
