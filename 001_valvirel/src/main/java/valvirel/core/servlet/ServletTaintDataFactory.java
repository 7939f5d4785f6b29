/*
 * Plugs servlet request context into tainting: each TaintData comes from
 * ServletServiceEvent.extractTaintData for the current event.
 */
package valvirel.core.servlet;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintSource;

public final class ServletTaintDataFactory
        extends TaintDataFactory
{
    @Override
    public TaintData create(final TaintSource source)
    {
        return ServletServiceEvent.extractTaintData(source);
    }
}
