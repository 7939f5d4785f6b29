/*
 * Immutable pair of flags describing what a taint store can do. Instances come only from three
 * package factories: primitive-array tainting alone, capacity expansion alone, or neither. The
 * constructor is private, so no instance has both flags set.
 */
package valvirel.core.tainting;

public final class TaintCapabilities {

    static TaintCapabilities withAbilityToTaintPrimitiveArrays() {
        return new TaintCapabilities(true, false);
    }

    static TaintCapabilities withRequirementForCapacityExpansion() {
        return new TaintCapabilities(false, true);
    }

    static TaintCapabilities none() {
        return new TaintCapabilities(false, false);
    }

    private final boolean canTaintPrimitiveArrays;

    private final boolean usesCapacityExpansion;

    private TaintCapabilities(boolean canTaintPrimitiveArrays, boolean usesCapacityExpansion) {
        this.canTaintPrimitiveArrays = canTaintPrimitiveArrays;
        this.usesCapacityExpansion = usesCapacityExpansion;
    }

    public boolean canTaintPrimitiveArrays() {
        return canTaintPrimitiveArrays;
    }

    boolean usesCapacityExpansion() {
        return usesCapacityExpansion;
    }

}
