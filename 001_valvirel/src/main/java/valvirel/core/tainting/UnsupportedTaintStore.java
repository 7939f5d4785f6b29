/*
 * Stands for a runtime without taint support: it reports no capabilities and answers every taint
 * query with false or null. Its hash method returns the caller's default, and every write and
 * update is ignored, so it keeps no state at all.
 */
package valvirel.core.tainting;

/**
 * {@link TaintStore} implementation that denotes that tainting is not supported.
 *
 */
final class UnsupportedTaintStore extends TaintStore
{
    /**
     * Built once and shared; every call returns this same object.
     */
    private static final TaintCapabilities CAPABILITIES = TaintCapabilities.none();

    @Override
    TaintCapabilities getTaintCapabilities()
    {
        return CAPABILITIES;
    }

    @Override
    final boolean isStringHashcodeTainted()
    {
        // False so callers never treat a String hash as carrying taint.
        return false;
    }

    @Override
    final int hashCode(final String s, int defaultHash)
    {
        // Returns the caller's hash unchanged, so string hashing behaves as if tainting were
        // absent.
        return defaultHash;
    }

    @Override
    final boolean isTainted(final String o)
    {
        return false;
    }

    @Override
    final boolean isTainted(final StringBuilder sb)
    {
        return false;
    }

    @Override
    final boolean isTainted(final StringBuffer sb)
    {
        return false;
    }

    @Override
    final void setTaintData(final String s, final TaintData[] taintData, final boolean ignored)
    {
        // no-op
    }

    @Override
    final void setTaintData(final StringBuilder sb, final TaintData[] taintData)
    {
        // no-op
    }

    @Override
    final void setTaintData(final StringBuffer sb, final TaintData[] taintData)
    {
        // no-op
    }

    @Override
    final TaintData[] getTaintData(final String s)
    {
        // Null here means "no taint data"; callers reading taint arrays must handle it.
        return null;
    }

    @Override
    final TaintData[] getTaintData(final StringBuilder s)
    {
        return null;
    }

    @Override
    final TaintData[] getTaintData(final StringBuffer s)
    {
        return null;
    }

    @Override
    final boolean isTainted(final byte[] bytes)
    {
        return false;
    }

    @Override
    final void setTaintData(final byte[] bytes, final TaintData[] taintData)
    {
        // no-op
    }

    @Override
    final TaintData[] getTaintData(final byte[] bytes)
    {
        return null;
    }

    @Override
    final void setTaintData(final char[] bytes, final TaintData[] taintData)
    {
        // no-op
    }

    @Override
    final boolean isTainted(final char[] bytes)
    {
        return false;
    }

    @Override
    final TaintData[] getTaintData(final char[] bytes)
    {
        return null;
    }

    @Override
    final void updateTaintData(final byte[] bytes, final int bytesLength,
                               final TaintData[] someTaintData, int x, int y)
    {
        // no-op
    }

    @Override
    final void updateTaintData(final char[] bytes, final int bytesLength,
                               final TaintData[] someTaintData, int x, int y)
    {
        // no-op
    }
}
