package valvirel.core.armr;

import renlera.api.core.ArmrVersion;

import java.util.Collection;
import java.util.TreeSet;

/**
 * {@link ArmrCapabilities} over a fixed set of versions.
 */
final class ArmrCapabilitiesImpl implements ArmrCapabilities {

	/** latest version first ({@link ArmrVersionComparator} orders from the latest down) */
	private final TreeSet<ArmrVersion> versions = new TreeSet<>(new ArmrVersionComparator());

	ArmrCapabilitiesImpl(Collection<ArmrVersion> versions) {
		this.versions.addAll(versions);
	}

	@Override
	public boolean isSupportedVersion(ArmrVersion version) {
		return versions.contains(version);
	}

	@Override
	public ArmrVersion getLatestSupportedVersion() {
		return versions.isEmpty() ? null : versions.first();
	}
}
