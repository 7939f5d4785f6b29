package renlera.api.socket;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;

/**
 * The operation of a socket rule with its targets, e.g. {@code connect(client: "10.0.0.0/8:80-443")} or
 * {@code accept(server: "192.168.1.10:8080")}; a target is {@code host[:port[-port]]}, host an IPv4 address,
 * an IPv4 CIDR or a host name; without a port it covers 0-65535.
 */
public interface ArmrSocketOperation {

	/** @return accept, bind or connect */
	ArmrConstant getOperationName();

	ArmrBoolean onClientSocket();

	ArmrBoolean onServerSocket();

	/** @return the address given for that side, or null */
	ArmrAddress getTargetAddress(ArmrSocketType socketType);

	ArmrInteger getTargetFromPort(ArmrSocketType socketType);

	ArmrInteger getTargetToPort(ArmrSocketType socketType);
}
