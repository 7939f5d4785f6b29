package valvirel.core.trampolines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The socket hooks pass each connect, bind and accept to the implementation, and fail a refused one as the JDK fails
 * a refused connection or an address it cannot bind; a refused accepted connection is closed.
 */
class NetworkTrampolineTest {
    private static final List<String> EVENTS = new ArrayList<>();

    @BeforeAll
    static void implementationThatRefusesEverything() {
        new NetworkTrampoline() {
            @Override protected boolean connectEvent(InetAddress address, int port) { return record("connect", address, port); }
            @Override protected boolean acceptEvent(InetAddress address, int port) { return record("accept", address, port); }
            @Override protected boolean bindEvent(InetAddress address, int port) { return record("bind", address, port); }
            @Override protected boolean serverBindEvent(InetAddress address, int port) { return record("serverBind", address, port); }
        };
    }

    private static boolean record(String event, InetAddress address, int port) {
        EVENTS.add(event + ' ' + (address == null ? "*" : address.getHostAddress()) + ':' + (port == 0 ? "any" : "port"));
        return false;
    }

    @Test
    void refusedConnectsAndBindsFailAsTheJdkFailsThem() {
        EVENTS.clear();
        final InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080);
        assertThrows(ConnectException.class, () -> NetworkTrampoline.Socket_connect(null, null, loopback, 0));
        assertThrows(BindException.class, () -> NetworkTrampoline.Socket_bind(null, null, null));
        assertThrows(BindException.class, () -> NetworkTrampoline.ServerSocketChannel_bind(null, null, loopback, 0));
        assertEquals(List.of("connect 127.0.0.1:port", "bind *:any", "serverBind 127.0.0.1:port"), EVENTS);
    }

    @Test
    void aRefusedAcceptedConnectionIsClosed() throws Exception {
        EVENTS.clear();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
                Socket accepted = server.accept()) {
            assertThrows(SocketException.class, () -> NetworkTrampoline.ServerSocket_implAccept(null, server, accepted));
            assertTrue(accepted.isClosed());
            assertEquals(List.of("accept 127.0.0.1:port"), EVENTS);
            assertNull(NetworkTrampoline.ServerSocketChannel_accept(null, null, null));
        }
    }
}
