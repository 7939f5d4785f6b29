/*
 * Turns a socket rule match into event content. The default message is the host and port, and the
 * extra event fields are delegated to the SocketRuleType given at construction, which picks their
 * names.
 */
package valvirel.core.armr.socket;

import renlera.api.socket.ArmrSocket;

import valvirel.core.armr.handler.EventPayloadHandler;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.utils.NetworkUtils;

final class SocketRuleEventPayloadHandler implements EventPayloadHandler<ArmrSocket, SocketDescriptor>
{
	private final SocketRuleType ruleType;

	SocketRuleEventPayloadHandler(SocketRuleType ruleType)
	{
		this.ruleType = ruleType;
	}

	@Override
	public String getDefaultMessage(ArmrSocket rule, SocketDescriptor socketDescriptor)
	{
		String ipAsString = NetworkUtils.ip4AddressToString(socketDescriptor.address);
		// With a host name, the text is the name, a slash and the IP string; without one, only the
		// IP string is used before the port is added.
		String host = socketDescriptor.hostName == null
			? ipAsString
			: socketDescriptor.hostName + "/" + ipAsString;
		return NetworkUtils.hostPortToString(host, socketDescriptor.port);
	}

	@Override
	public void addPayloadExtensions(ArmrRuleEvent event, SocketDescriptor descriptor)
	{
		ruleType.writeSpecializedExtensions(event, NetworkUtils.ip4AddressToString(descriptor.address), descriptor.port);
	}
}
