package renlera.java.builder;

import renlera.api.ArmrNamedValue;
import renlera.api.core.ArmrMetadata;
import renlera.impl.core.ArmrMetadataImpl;

import java.util.ArrayList;
import java.util.List;

public class ArmrMetadataBuilder {

	private final List<ArmrNamedValue> entries = new ArrayList<>();

	public ArmrMetadataBuilder addEntry(ArmrNamedValue entry) {
		entries.add(entry);
		return this;
	}

	public ArmrMetadata createArmrObject() {
		return new ArmrMetadataImpl(entries.toArray(new ArmrNamedValue[0]));
	}
}
