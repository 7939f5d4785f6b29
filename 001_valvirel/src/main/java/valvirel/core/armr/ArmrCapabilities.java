package valvirel.core.armr;

import renlera.api.core.ArmrVersion;

/**
 * The ARMR versions the agent enforces.
 */
public interface ArmrCapabilities {

	boolean isSupportedVersion(ArmrVersion version);

	ArmrVersion getLatestSupportedVersion();
}
