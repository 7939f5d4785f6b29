package valvirel.core.armr.socket;

import renlera.api.socket.ArmrCidr;

import java.util.Comparator;

import static renlera.java.ArmrPrimitives.toJavaInt;

/**
 * Orders CIDRs by mask length, biggest first, and then by IP address:
 * <pre>
 * <ul>
 * <li>cidr with biggest mask length
 * <li>...
 * <li>cidr with smallest mask length
 * <li>0.0.0.0/0
 * </ul>
 * </pre>
 * Such sorting is suitable to ensure the first match is always the most specific cidr.
 */
class ArmrCidrComparator implements Comparator<ArmrCidr>
{
	@Override
	public int compare(ArmrCidr o1, ArmrCidr o2)
	{
		// Subtracting o1 from o2 puts longer masks first. For example, /24 against /16 gives -8,
		// so /24 sorts ahead.
		int diffOfMaskLength= toJavaInt(o2.getMaskLength()) - toJavaInt(o1.getMaskLength());
		if(diffOfMaskLength != 0) return diffOfMaskLength;

		// Addresses are compared as signed ints. This only orders CIDRs of equal mask length, so
		// the specificity order is unaffected.
		int ip1= toJavaInt(o1.getIpAddress().getIp());
		int ip2= toJavaInt(o2.getIpAddress().getIp());

		if(ip1 == ip2) return 0;
		return ip1 < ip2 ? -1 : 1;
	}
}
