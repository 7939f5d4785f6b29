/*
 * Orders wrappers exactly as ArmrCidrComparator orders their CIDRs, longest mask first, so
 * CidrLookupTable keys sort by specificity.
 */
package valvirel.core.armr.socket;

import java.util.Comparator;

class ArmrCidrWrapperComparator implements Comparator<ArmrCidrWrapper>
{
	private final ArmrCidrComparator armrCidrComparator= new ArmrCidrComparator();

	@Override
	public int compare(ArmrCidrWrapper o1, ArmrCidrWrapper o2)
	{
		return this.armrCidrComparator.compare(o1.armrCidr, o2.armrCidr);
	}
}
