package valvirel.core.trampolines;

import java.net.UnknownHostException;

/**
 * What the core implements for {@link DNSLookupTrampoline}: each name lookup, allowed or refused.
 * The implementation is handed to the trampoline by {@code TrampolineInitializerRasp.initDnsTrampoline}.
 */
public abstract class DNSLookupTrampolineSPI extends BootstrapTrampoline {

    protected abstract Object getByNameImpl(String host) throws UnknownHostException;

    protected abstract Object[] getAllByNameImpl(String host) throws UnknownHostException;

    protected abstract String getCanonicalHostNameImpl(Object receiver) throws UnknownHostException;

    protected abstract String getHostFromNameServiceImpl(Object addr, boolean check);

    protected abstract Object[] lookupAllHostAddrImpl(Object receiver, String host) throws UnknownHostException;
}
