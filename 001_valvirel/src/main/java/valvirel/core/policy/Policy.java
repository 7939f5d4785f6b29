package valvirel.core.policy;

import renlera.api.core.ArmrApp;

/**
 * Enforces the ARMR applications the {@link ArmrPolicyLoader} reads.
 */
public interface Policy {

    /**
     * Replaces the rules in force by those of {@code apps}.
     *
     * @return true if any rule is in force afterwards
     */
    boolean applyArmrApps(Iterable<ArmrApp> apps);
}
