package valvirel.core.armr;

import renlera.java.ArmrPrimitives;

import java.util.HashSet;
import java.util.Set;

/**
 * Supply Static methods to create {@link ArmrCapabilities} object
 */
public final class ArmrCapabilitiesFactory {
	/**
	 * Create an {@link ArmrCapabilities} object containing the specified list of versions
	 * 
	 * @param versions the array of version stored
	 * @return an {@link ArmrCapabilitiesImpl} object containing the given versions
	 */
	public static ArmrCapabilities from(int[][] versions) {
		// Only the first two entries of each inner array are read. An inner array shorter than two
		// throws ArrayIndexOutOfBoundsException, and longer ones have their extra entries ignored.
		Set armrVersions = new HashSet<>();

		for(int[] version: versions) {
			armrVersions.add(ArmrPrimitives.newArmrVersion(version[0], version[1]));
		}

		return new ArmrCapabilitiesImpl(armrVersions);
	}
}
