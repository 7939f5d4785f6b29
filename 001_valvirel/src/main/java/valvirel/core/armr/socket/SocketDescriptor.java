/*
 * Carries the host name, raw address bytes and port of one socket operation, which are passed to
 * rule handlers and used for event formatting.
 */
package valvirel.core.armr.socket;

import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.utils.NetworkUtils;

final class SocketDescriptor
{
	/**
	 * Returns the host name as the string whose taint is examined; the payload handler treats a
	 * null host name as a normal case.
	 */
	public static final TaintOperationHandler.TaintStringExtractor<SocketDescriptor>	TAINT_EXTRACTOR	= new TaintOperationHandler.TaintStringExtractor<SocketDescriptor>()
		{
			@Override
			public String getPrimaryString(SocketDescriptor ipDescriptor)
			{
				return ipDescriptor.hostName;
			}
		};
	final String								hostName;
	final byte[]								address;
	final int									port;

	SocketDescriptor(String hostName, byte[] address, int port)
	{
		this.hostName = hostName;
		this.address = address;
		this.port = port;
	}

	int ipV4Address()
	{
		return NetworkUtils.ip4ByteArrayToInt(address);
	}
}
