/*
 * Tests whether an IPv4 address, held as an int, falls inside a CIDR block. The factory rejects
 * mask lengths outside 0..32 and builds the mask with NetworkUtils.fillHighBits. The stored
 * address is already masked, so contains needs only one AND and one compare.
 */
package valvirel.core.armr.socket;

import valvirel.core.utils.NetworkUtils;

class CidrMatcher
{
	private final int cidrAddress;
	private final int cidrMask;

	static CidrMatcher fromAddressAndMaskLength(final int address, final int maskLength)
	{
		if((maskLength < 0) || (maskLength > 32)) throw new IllegalArgumentException("Invalid mask length: " + maskLength);

		int mask= NetworkUtils.fillHighBits(maskLength);

		return new CidrMatcher(address, mask);
	}

	private CidrMatcher(int address, int cidrMask)
	{
		// Example with mask 0xFFFFFF00: address 0x0A000105 is stored as 0x0A000100.
		this.cidrAddress= address & cidrMask;
		this.cidrMask= cidrMask;
	}

	boolean contains(int address)
	{
		return matches(address, this.cidrAddress, this.cidrMask);
	}

	static boolean matches(int address, int networkAddress, int mask)
	{
		return (address & mask) == networkAddress;
	}
}
