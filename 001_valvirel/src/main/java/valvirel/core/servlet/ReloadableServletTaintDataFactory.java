/*
 * Supplies TaintData through a delegate factory chosen from a reloadable flag; a reload callback
 * rebuilds the delegate, and the volatile field makes the replacement visible to threads already
 * calling create.
 */
package valvirel.core.servlet;

import valvirel.core.agent.config.ReloadableValue;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintSource;

public class ReloadableServletTaintDataFactory extends TaintDataFactory {
    private volatile TaintDataFactory impl;

    public ReloadableServletTaintDataFactory(ReloadableValue<Boolean> shouldReduceTaintMetadata) {
        makeImpl(shouldReduceTaintMetadata.getValue());

        shouldReduceTaintMetadata.onReloadedOptionValue(new Runnable() {
            @Override
            public void run() {
                makeImpl(shouldReduceTaintMetadata.getValue());
            }
        });
    }

    private void makeImpl(Boolean shouldReduce) {
        // True selects the base class's factory for disabled metadata; false selects a fresh
        // ServletTaintDataFactory.
        impl = shouldReduce ? createFactoryForDisabledMetadata() : new ServletTaintDataFactory();
    }

    @Override
    public TaintData create(TaintSource source) {
        return impl.create(source);
    }
}
