/*
 * Lists the four socket operations that rules can cover, each tied to a client or server socket
 * type and an operation key. Each constant decides which event fields name its address and port.
 * It also decides whether its rules may use host names (FQDN) or CIDR ranges: ACCEPT and CONNECT
 * allow both, while BIND and SERVERBIND allow neither.
 */
package valvirel.core.armr.socket;

import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.socket.ArmrSocketType;

import valvirel.core.events.armr.ArmrRuleEvent;

public enum SocketRuleType
{
	SOCKET_ACCEPT(ArmrSocketType.SERVER,ArmrSocketConstants.ACCEPT_KEY)
	{
		// For an accepted connection, the address is recorded as the remote peer's while the port
		// is recorded as the local one.
		@Override
		void writeSpecializedExtensions(ArmrRuleEvent event, String ipAdddressAsString, int port)
		{
			event.addSystemExtension("remoteIpAddress", ipAdddressAsString);
			event.addSystemExtension("localPort", Integer.toString(port));
		}

		@Override
		boolean isFqdnConfigurationSupported()
		{
			return true;
		}

		@Override
		boolean isCidrNotationSupported() {
			return true;
		}
	},
	/**
	 * Client-side bind shares BIND_KEY with SOCKET_SERVERBIND and is told apart only by its CLIENT
	 * socket type.
	 */
	SOCKET_BIND(ArmrSocketType.CLIENT,ArmrSocketConstants.BIND_KEY)
	{
		@Override
		void writeSpecializedExtensions(ArmrRuleEvent event, String ipAdddressAsString, int port)
		{
			event.addSystemExtension("localIpAddress", ipAdddressAsString);
			event.addSystemExtension("localPort", Integer.toString(port));
		}

		@Override
		boolean isFqdnConfigurationSupported()
		{
			return false;
		}

		@Override
		boolean isCidrNotationSupported()
		{
			return false;
		}
	},
	SOCKET_CONNECT(ArmrSocketType.CLIENT,ArmrSocketConstants.CONNECT_KEY)
	{
		// Connect is the only operation that records both the address and the port as remote.
		@Override
		void writeSpecializedExtensions(ArmrRuleEvent event, String ipAdddressAsString, int port)
		{
			event.addSystemExtension("remoteIpAddress", ipAdddressAsString);
			event.addSystemExtension("remotePort", Integer.toString(port));
		}

		@Override
		boolean isFqdnConfigurationSupported()
		{
			return true;
		}

		@Override
		boolean isCidrNotationSupported() {
			return true;
		}
	},
	SOCKET_SERVERBIND(ArmrSocketType.SERVER,ArmrSocketConstants.BIND_KEY)
	{
		@Override
		void writeSpecializedExtensions(ArmrRuleEvent event, String ipAdddressAsString, int port)
		{
			event.addSystemExtension("localIpAddress", ipAdddressAsString);
			event.addSystemExtension("localPort", Integer.toString(port));
		}

		@Override
		boolean isFqdnConfigurationSupported()
		{
			return false;
		}

		@Override
		boolean isCidrNotationSupported()
		{
			return false;
		}
	};

	private final ArmrSocketType						armrSocketType;
	private final ArmrConstant							operationName;

	SocketRuleType(ArmrSocketType armrSocketType, ArmrConstant operationName)
	{
		this.armrSocketType = armrSocketType;
		this.operationName = operationName;
	}

	abstract boolean isFqdnConfigurationSupported();

	abstract boolean isCidrNotationSupported();

	/**
	 * Implementations write two system extensions per event, with names chosen by the constant.
	 */
	abstract void writeSpecializedExtensions(ArmrRuleEvent event, String ipAdddressAsString, int port);

	ArmrSocketType getArmrSocketType()
	{
		return armrSocketType;
	}

	ArmrConstant getOperationName()
	{
		return operationName;
	}
}
