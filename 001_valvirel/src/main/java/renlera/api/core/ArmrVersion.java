package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;

/**
 * A version of the ARMR language, written {@code ARMR/major.minor} in a policy.
 */
public final class ArmrVersion {

	public static final String PREFIX = "ARMR/";

	private final int major;
	private final int minor;

	public ArmrVersion(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	/**
	 * @return the version written as {@code ARMR/major.minor}, or null if the text is not one
	 */
	public static ArmrVersion parse(String text) {
		if (text == null || !text.startsWith(PREFIX)) {
			return null;
		}
		final String[] parts = text.substring(PREFIX.length()).split("\\.", -1);
		try {
			return parts.length == 2 ? new ArmrVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public ArmrBoolean greaterOrEqualThan(ArmrVersion other) {
		return ArmrBoolean.valueOf(major > other.major || (major == other.major && minor >= other.minor));
	}

	public ArmrConstant asConstant() {
		return new ArmrConstant(PREFIX + this);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ArmrVersion && major == ((ArmrVersion) obj).major && minor == ((ArmrVersion) obj).minor;
	}

	@Override
	public int hashCode() {
		return 31 * major + minor;
	}

	@Override
	public String toString() {
		return major + "." + minor;
	}
}
