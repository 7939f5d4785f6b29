/*
 * Wraps another taint store and forwards every query and update to it unchanged. After each
 * String, StringBuilder or StringBuffer write, it also passes the object and the taint array just
 * written to TaintDebugger.traceUpdate. Reads, hash code calls and byte or char array calls are
 * forwarded without tracing. The trace call comes after the delegate call, so it is reached only
 * when the delegate returns normally; an exception from the peer skips it.
 */
package valvirel.core.tainting;

/**
 * Tainting data proxy; it delegates calls to an internal store and logs the
 * relevant operations performed on it.
 *
 */
class TracingTaintStore extends TaintStore
{
    /**
     * Delegate that holds all taint state; this wrapper keeps none of its own, so every answer
     * comes from here.
     */
    private final TaintStore peer;

    /**
     * The peer is not checked here; a null peer fails with a NullPointerException on the first
     * forwarded call.
     */
    TracingTaintStore(final TaintStore peer)
    {
        this.peer = peer;
    }

    @Override
    TaintCapabilities getTaintCapabilities()
    {
        return peer.getTaintCapabilities();
    }

    @Override
    boolean isStringHashcodeTainted()
    {
        return peer.isStringHashcodeTainted();
    }

    @Override
    boolean isTainted(final String o)
    {
        return peer.isTainted(o);
    }

    @Override
    boolean isTainted(final StringBuilder sb)
    {
        return peer.isTainted(sb);
    }

    @Override
    boolean isTainted(final StringBuffer sb)
    {
        return peer.isTainted(sb);
    }

    @Override
    void setTaintData(final String string, final TaintData[] taintData, final boolean forceIfNull)
    {
        peer.setTaintData(string, taintData, forceIfNull);
        // The forceIfNull flag only affects the delegate; the trace receives the array exactly as
        // passed, which may be null.
        TaintDebugger.traceUpdate(string, taintData);
    }

    @Override
    void setTaintData(final StringBuilder sb, final TaintData[] taintData)
    {
        peer.setTaintData(sb, taintData);
        TaintDebugger.traceUpdate(sb, taintData);
    }

    @Override
    void updateTaintData(final StringBuilder sb, final TaintData[] fullTaintData,
                         final TaintData[] updatedTaintData)
    {
        peer.updateTaintData(sb, fullTaintData, updatedTaintData);
        // Only the updated slice is traced, not fullTaintData, so the log shows what changed
        // rather than the builder's whole state.
        TaintDebugger.traceUpdate(sb, updatedTaintData);
    }

    @Override
    void setTaintData(final StringBuffer sb, final TaintData[] taintData)
    {
        peer.setTaintData(sb, taintData);
        TaintDebugger.traceUpdate(sb, taintData);
    }

    @Override
    void updateTaintData(final StringBuffer sb, final TaintData[] fullTaintData,
                         final TaintData[] updatedTaintData)
    {
        peer.updateTaintData(sb, fullTaintData, updatedTaintData);
        TaintDebugger.traceUpdate(sb, updatedTaintData);
    }

    @Override
    TaintData[] getTaintData(final String s)
    {
        return peer.getTaintData(s);
    }

    @Override
    TaintData[] getTaintData(final StringBuilder s)
    {
        return peer.getTaintData(s);
    }

    @Override
    TaintData[] getTaintData(final StringBuffer s)
    {
        return peer.getTaintData(s);
    }

    @Override
    int hashCode(final String s, int hashCode)
    {
        // Returns whatever hash the delegate computes, which may differ from the default hash
        // passed in.
        return peer.hashCode(s, hashCode);
    }

    @Override
    boolean isTainted(final byte[] bytes)
    {
        return peer.isTainted(bytes);
    }

    @Override
    TaintData[] getTaintData(final byte[] bytes)
    {
        return peer.getTaintData(bytes);
    }

    @Override
    void setTaintData(final byte[] bytes, final TaintData[] taintData)
    {
        // Byte and char array writes reach the delegate but are never traced.
        peer.setTaintData(bytes, taintData);
    }

    @Override
    void updateTaintData(final byte[] bytes, final int bytesLength, final TaintData[] taintData,
                          int index, int taintDataLength)
    {
        peer.updateTaintData(bytes, bytesLength, taintData, index, taintDataLength);
    }

    @Override
    boolean isTainted(final char[] chars)
    {
        return peer.isTainted(chars);
    }

    @Override
    TaintData[] getTaintData(final char[] chars)
    {
        return peer.getTaintData(chars);
    }

    @Override
    void setTaintData(final char[] chars, final TaintData[] taintData)
    {
        peer.setTaintData(chars, taintData);
    }

    @Override
    void updateTaintData(final char[] chars, final int charsLength, final TaintData[] taintData,
                         int index, int taintDataLength)
    {
        peer.updateTaintData(chars, charsLength, taintData, index, taintDataLength);
    }
}
