package valvirel.core.armr.socket;

public final class SocketConstants {

    /**
     * The IPv4 wildcard address 0.0.0.0: a socket bound to any address, and the key of rules that apply to every address.
     */
    public static final byte[] ANY_IP4 = {0, 0, 0, 0};

    private SocketConstants() {
    }
}
