package renlera.api.core;

import renlera.api.ArmrObject;
import renlera.api.ArmrString;

/**
 * An ARMR app: {@code app("name"): requires(version: ARMR/2.12) ... endapp}.
 */
public interface ArmrApp {

	ArmrString getAppName();

	/** @return the app's own {@code version(...)}, 1 if it declares none */
	ArmrObject getAppVersion();

	ArmrVersion getRequiredVersion();

	ArmrRuleIterator getRuleIterator();
}
