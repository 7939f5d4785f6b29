package valvirel.core.network;

import java.net.InetAddress;

import valvirel.core.armr.socket.SocketConstants;
import valvirel.core.armr.socket.SocketRuleType;
import valvirel.core.env.BootCheck;
import valvirel.core.trampolines.NetworkTrampoline;

/**
 * The implementation of the {@link NetworkTrampoline}.
 * <p>
 * Class does the following things: <br>
 * 1. Before boot detection: NOP, i.e. allows everything at boot time. <br>
 * 2. After boot detection but before the rule storage appears: NOP, i.e. allows everything. <br>
 * 3. After boot detection and when the rule storage is available: invoke a
 * {@link NetworkSecurityInterceptor} reference, depending on access type. <br>
 * <p>
 * Bind and server bind checks use no host name.
 */
public final class NetworkTrampolineImpl extends NetworkTrampoline {
    private final NetworkSecurityInterceptor serverBindInterceptor;
    private final NetworkSecurityInterceptor acceptInterceptor;
    private final NetworkSecurityInterceptor bindInterceptor;
    private final NetworkSecurityInterceptor connectInterceptor;

    /**
     * All four interceptors share one provider and boot check, so they switch from allow-all to
     * rule checks at the same moment.
     */
    public NetworkTrampolineImpl(SocketRuleStorageProvider ruleStorageProvider, BootCheck bootCheck) {
        serverBindInterceptor = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_SERVERBIND,
                ruleStorageProvider, bootCheck);
        acceptInterceptor = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_ACCEPT, ruleStorageProvider,
                bootCheck);
        bindInterceptor = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_BIND, ruleStorageProvider,
                bootCheck);
        connectInterceptor = NetworkSecurityInterceptor.forRuleType(SocketRuleType.SOCKET_CONNECT, ruleStorageProvider,
                bootCheck);
    }

    @Override
    protected boolean connectEvent(InetAddress inetAddress, int port) {
        return connectOrAcceptSocketEvent(inetAddress, port, connectInterceptor);
    }

    @Override
    protected boolean acceptEvent(InetAddress inetAddress, int port) {
        return connectOrAcceptSocketEvent(inetAddress, port, acceptInterceptor);
    }

    @Override
    protected boolean bindEvent(InetAddress inetAddress, int port) {
        return bindOrServerBindSocketEvent(inetAddress, port, bindInterceptor);
    }

    @Override
    protected boolean serverBindEvent(InetAddress inetAddress, int port) {
        return bindOrServerBindSocketEvent(inetAddress, port, serverBindInterceptor);
    }

    /**
     * Connect and accept pass the host name already stored in the address, which is null when none
     * was resolved.
     */
    private static boolean connectOrAcceptSocketEvent(InetAddress inetAddress, int port,
                                                      NetworkSecurityInterceptor interceptor) {
        return interceptor.isAllowed(extractHostName(inetAddress), extractIpAddress(inetAddress), port);
    }

    /**
     * Bind events pass no host name, so the host name applicability of rules is ignored for them.
     */
    private static boolean bindOrServerBindSocketEvent(InetAddress inetAddress, int port,
                                                       NetworkSecurityInterceptor interceptor) {
        return interceptor.isAllowed(extractIpAddress(inetAddress), port);
    }

    private static byte[] extractIpAddress(InetAddress inetAddress) {
        // A null address maps to the ANY_IP4 constant; otherwise getAddress() yields 4 bytes for
        // IPv4 and 16 for IPv6, passed on unchanged.
        return inetAddress == null ? SocketConstants.ANY_IP4 : inetAddress.getAddress();
    }

    private static String extractHostName(InetAddress inetAddress) {
        // Never triggers a resolution; only a host name already held by the address is used.
        return inetAddress == null ? null : InetAddressAccessor.getHostName(inetAddress);
    }
}
