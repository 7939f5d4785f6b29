package renlera.api.apiprotect;

/**
 * A rule that may carry an {@code api(...)} declaration.
 */
public interface ArmrApiFilterRule {

	/** @return the rule's api filter, or null if it declares none */
	ArmrApiFilter getApiFilter();
}
