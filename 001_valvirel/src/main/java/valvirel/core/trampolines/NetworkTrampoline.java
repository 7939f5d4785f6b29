package valvirel.core.trampolines;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import valvirel.core.hook.EnterHookFor;
import valvirel.core.hook.ExitHookFor;

/**
 * Socket connects, binds and accepts, of java.net sockets and of NIO socket channels: each refused one
 * fails as the JDK fails a refused connection or an address that cannot be bound.
 */
public abstract class NetworkTrampoline extends BootstrapTrampoline {
    private static NetworkTrampoline impl;

    protected NetworkTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract boolean connectEvent(InetAddress inetAddress, int port);

    protected abstract boolean acceptEvent(InetAddress inetAddress, int port);

    protected abstract boolean bindEvent(InetAddress inetAddress, int port);

    protected abstract boolean serverBindEvent(InetAddress inetAddress, int port);

    private static void verifyConnect(SocketAddress endpoint) throws ConnectException {
        if (endpoint instanceof InetSocketAddress) {
            final InetSocketAddress address = (InetSocketAddress) endpoint;
            if (!impl.connectEvent(address.getAddress(), address.getPort())) {
                throw new ConnectException("Connection refused");
            }
        }
    }

    private static void verifyBind(SocketAddress local, boolean server) throws BindException {
        // A null address binds to an ephemeral port of the wildcard address.
        final InetAddress address = local instanceof InetSocketAddress ? ((InetSocketAddress) local).getAddress() : null;
        final int port = local instanceof InetSocketAddress ? ((InetSocketAddress) local).getPort() : 0;
        if (!(server ? impl.serverBindEvent(address, port) : impl.bindEvent(address, port))) {
            throw new BindException("Permission denied");
        }
    }

    @EnterHookFor(method = "java/net/Socket.connect(Ljava/net/SocketAddress;I)V")
    public static Object Socket_connect(Object tag, Object socket, SocketAddress endpoint, int timeout) throws IOException {
        verifyConnect(endpoint);
        return null;
    }

    @EnterHookFor(method = "java/net/Socket.bind(Ljava/net/SocketAddress;)V")
    public static Object Socket_bind(Object tag, Object socket, SocketAddress local) throws IOException {
        verifyBind(local, false);
        return null;
    }

    @EnterHookFor(method = "java/net/ServerSocket.bind(Ljava/net/SocketAddress;I)V")
    public static Object ServerSocket_bind(Object tag, Object serverSocket, SocketAddress local, int backlog) throws IOException {
        verifyBind(local, true);
        return null;
    }

    @ExitHookFor(method = "java/net/ServerSocket.implAccept(Ljava/net/Socket;)V")
    public static void ServerSocket_implAccept(Object tag, Object serverSocket, Socket socket) throws IOException {
        if (!impl.acceptEvent(socket.getInetAddress(), socket.getPort())) {
            socket.close();
            throw new SocketException("Connection rejected");
        }
    }

    @EnterHookFor(method = "sun/nio/ch/SocketChannelImpl.connect(Ljava/net/SocketAddress;)Z")
    public static Object SocketChannel_connect(Object tag, Object channel, SocketAddress remote) throws IOException {
        verifyConnect(remote);
        return null;
    }

    @EnterHookFor(method = "sun/nio/ch/SocketChannelImpl.bind(Ljava/net/SocketAddress;)Ljava/nio/channels/SocketChannel;")
    public static Object SocketChannel_bind(Object tag, Object channel, SocketAddress local) throws IOException {
        verifyBind(local, false);
        return null;
    }

    @EnterHookFor(method = "sun/nio/ch/ServerSocketChannelImpl.bind(Ljava/net/SocketAddress;I)Ljava/nio/channels/ServerSocketChannel;")
    public static Object ServerSocketChannel_bind(Object tag, Object channel, SocketAddress local, int backlog) throws IOException {
        verifyBind(local, true);
        return null;
    }

    @ExitHookFor(method = "sun/nio/ch/ServerSocketChannelImpl.accept()Ljava/nio/channels/SocketChannel;")
    public static Object ServerSocketChannel_accept(Object tag, Object channel, Object result) throws IOException {
        if (result instanceof SocketChannel) {
            final SocketChannel accepted = (SocketChannel) result;
            final SocketAddress remote = accepted.getRemoteAddress();
            if (remote instanceof InetSocketAddress
                    && !impl.acceptEvent(((InetSocketAddress) remote).getAddress(), ((InetSocketAddress) remote).getPort())) {
                accepted.close();
                throw new SocketException("Connection rejected");
            }
        }
        return result;
    }
}
