/*
 * Holds one shared map of capability implementations keyed by string, which setCapabilities
 * replaces whole and getCapabilities returns.
 */
package oceanic.ai;

import java.util.Map;

/**
 * Container that holds capability implementations.
 */
public final class CapabilityContainer {
	/**
	 * Volatile so that readers on other threads see the latest map; it stays null until
	 * setCapabilities is first called.
	 */
	private static volatile Map<String, Object> impls;
	
	private CapabilityContainer() { }
	
	public static void setCapabilities(Map<String, Object> caps) {
		// Stores the caller's map reference itself, so later changes to that map show through
		// getCapabilities.
		impls = caps;
	}
	
	public static Map<String, Object> getCapabilities() {
		return impls;
	}
}
