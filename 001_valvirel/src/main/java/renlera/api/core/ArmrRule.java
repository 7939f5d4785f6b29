package renlera.api.core;

import renlera.api.ArmrList;
import renlera.api.ArmrString;

/**
 * A rule of an ARMR app: {@code type("rule name"): ... endtype}.
 */
public interface ArmrRule {

	ArmrString getRuleName();

	ArmrApp getApp();

	ArmrRuleType getRuleType();

	/** @return the operating systems the rule applies to, {@code [any]} unless the rule declares {@code os(...)} */
	ArmrList getTargetOSList();

	ArmrMetadata getMetadata();
}
