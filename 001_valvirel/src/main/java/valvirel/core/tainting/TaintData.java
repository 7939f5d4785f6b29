/*
 * Immutable tag pairing a TaintSource with a TaintDescription, and neither may be null. Equality
 * and hashing use both fields, and the text form comes from TaintDebugger.
 */
package valvirel.core.tainting;

public final class TaintData {

    public final TaintSource source;

    public final TaintDescription taintDescription;

    public static TaintData createTestInstance() {
        return new TaintData(TaintSource.BUILT_IN_SELF_TEST, TaintDescription.BUILT_IN_SELF_TEST_DESCRIPTION);
    }

    public TaintData(TaintSource source, TaintDescription taintDescription) {
        if (source == null) {
            throw new IllegalArgumentException("TaintSource should never be null");
        }
        if (taintDescription == null) {
            throw new IllegalArgumentException("TaintDescription should never be null");
        }
        this.source = source;
        this.taintDescription = taintDescription;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof TaintData) {
            TaintData otherMeta = (TaintData)other;
            // Sources are enum constants and are compared by identity; descriptions use equals.
            // Two separately built tags with equal parts are therefore equal and, by hashCode,
            // hash alike.
            return source == otherMeta.source &&
                    taintDescription.equals(otherMeta.taintDescription);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * source.hashCode() + taintDescription.hashCode();
    }

    @Override
    public String toString() {
        return TaintDebugger.toString(this);
    }
}
