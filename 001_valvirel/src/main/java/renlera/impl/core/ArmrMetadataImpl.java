package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrNamedValue;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrObjectIterator;

/**
 * The entries of a rule's {@code metadata(name: value, ...)}; each of them is reported with the rule's events.
 */
public class ArmrMetadataImpl implements ArmrMetadata {

	private final ArmrNamedValue[] entries;

	public ArmrMetadataImpl(ArmrNamedValue[] entries) {
		this.entries = entries;
	}

	@Override
	public ArmrObjectIterator getObjectIterator() {
		return new ArmrObjectIterator(entries);
	}

	@Override
	public ArmrBoolean isLoggable(ArmrConstant name) {
		for (ArmrNamedValue entry : entries) {
			if (entry.getName().equals(name)) return ArmrBoolean.TRUE;
		}
		return ArmrBoolean.FALSE;
	}
}
