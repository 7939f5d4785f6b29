package valvirel.core.armr.socket;

/**
 * Addresses the socket rules and hooks share.
 */
public final class SocketConstants {

	/** The IPv4 wildcard address 0.0.0.0: any address, and the key of the rules on all hosts. */
	public static final byte[] ANY_IP4 = { 0, 0, 0, 0 };

	private SocketConstants() {
	}
}
