package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;

/**
 * The named values of a rule's {@code metadata(...)} declaration, reported with the rule's events.
 */
public interface ArmrMetadata {

	/** @return an iterator over the metadata's {@link renlera.api.ArmrNamedValue}s */
	ArmrObjectIterator getObjectIterator();

	ArmrBoolean isLoggable(ArmrConstant name);
}
