/*
 * Abstract maker of TaintData for a given source; the built-in variant tags every source with the
 * fixed DISABLED_DESCRIPTION.
 */
package valvirel.core.tainting;

public abstract class TaintDataFactory {

    public abstract TaintData create(TaintSource src);

    public static TaintDataFactory createFactoryForDisabledMetadata() {
        return new TaintDataFactory() {
            @Override
            public TaintData create(TaintSource src) {
                return new TaintData(src, TaintDescription.DISABLED_DESCRIPTION);
            }
        };
    }
}
