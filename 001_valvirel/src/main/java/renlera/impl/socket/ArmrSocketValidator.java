package renlera.impl.socket;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.socket.ArmrAddress;
import renlera.api.socket.ArmrCidr;
import renlera.api.socket.ArmrIpAddress;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;
import renlera.impl.core.ArmrRuleBuilderImpl;
import renlera.impl.core.ArmrRuleImpl;
import renlera.impl.core.ArmrRuleValidator;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static renlera.java.ArmrPrimitives.newArmrInteger;
import static renlera.java.ArmrPrimitives.newArmrString;

/**
 * <pre>
 * socket("name"):
 *   connect(client: "10.0.0.0/8:80-443") | accept(server: "0.0.0.0/0:8080") | bind(client: "127.0.0.1") | bind(server: ...)
 *   input(http)          # optional
 *   api(...)             # optional
 *   protect(...) | detect(...) | allow(...)      # accept(server: ...) also protect(connection: secure | upgrade-tls)
 * endsocket
 * </pre>
 * A target is {@code host[:port[-port]]}; the host is an IPv4 address, an IPv4 CIDR or a host name.
 */
public class ArmrSocketValidator extends ArmrRuleValidator<ArmrSocket> {

	private static final Pattern TARGET = Pattern.compile("([^:]+)(?::(\\d{1,5})(?:-(\\d{1,5}))?)?");
	private static final Pattern IPV4 = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");
	private static final Pattern HOSTNAME = Pattern.compile("[A-Za-z0-9*]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*");
	private static final int MAX_PORT = 65535;

	public ArmrSocketValidator(ArmrVersion version, Map<String, ArmrList> symbolTable) {
		super(version, symbolTable);
	}

	@Override
	protected ArmrRuleBuilderImpl<ArmrSocket> createBuilder() throws InvalidArmrRuleException {
		final String accept = ArmrSocketConstants.ACCEPT_KEY.toString();
		final String bind = ArmrSocketConstants.BIND_KEY.toString();
		final String connect = ArmrSocketConstants.CONNECT_KEY.toString();
		final String name = takeOneOf(accept, bind, connect);
		if (name == null) throw invalid("missing declaration, one of " + accept + ", " + bind + " or " + connect);
		final ArmrList parameters = take(name);
		positional(name, parameters, 0);
		final Map<String, ArmrObject> sides = named(name, parameters, ArmrSocketConstants.CLIENT_KEY.toString(),
				ArmrSocketConstants.SERVER_KEY.toString());
		if (sides.isEmpty()) throw invalid(name + "(...) takes a client or server target");

		final Map<ArmrSocketType, Target> targets = new EnumMap<>(ArmrSocketType.class);
		for (ArmrSocketType type : ArmrSocketType.values()) {
			final ArmrObject target = sides.get(type.toString());
			if (target != null) {
				targets.put(type, parseTarget(string(type + " target", target).toString()));
			}
		}
		final Operation operation = new Operation(new ArmrConstant(name), targets);
		final ArmrRuleBuilderImpl<ArmrSocket> builder = new ArmrRuleBuilderImpl<>(b -> new ArmrSocketImpl(b, operation));
		takeDataInputs(builder);
		takeApiFilter(builder);
		takeAction(builder, ArmrActionType.PROTECT, ArmrActionType.DETECT, ArmrActionType.ALLOW);
		return builder;
	}

	private Target parseTarget(String text) throws InvalidArmrRuleException {
		final Matcher target = TARGET.matcher(text);
		if (!target.matches()) throw invalid("invalid socket target \"" + text + "\", expected host[:port[-port]]");
		final int from = target.group(2) == null ? 0 : Integer.parseInt(target.group(2));
		final int to = target.group(3) != null ? Integer.parseInt(target.group(3)) : target.group(2) != null ? from : MAX_PORT;
		if (from > to || to > MAX_PORT) throw invalid("invalid port range in socket target \"" + text + "\"");

		final String host = target.group(1);
		final int slash = host.indexOf('/');
		final Address address;
		if (slash >= 0) {
			final long ip = ipv4(host.substring(0, slash));
			final String mask = host.substring(slash + 1);
			if (ip < 0 || !mask.matches("\\d{1,2}") || Integer.parseInt(mask) > 32) {
				throw invalid("invalid CIDR \"" + host + "\"");
			}
			address = new Address(null, null, new Cidr((int) ip, Integer.parseInt(mask)));
		} else if (IPV4.matcher(host).matches()) {
			if (ipv4(host) < 0) throw invalid("invalid IPv4 address \"" + host + "\"");
			address = new Address(newArmrString(host), null, null);
		} else if (HOSTNAME.matcher(host).matches()) {
			address = new Address(null, newArmrString(host), null);
		} else {
			throw invalid("invalid host \"" + host + "\"");
		}
		return new Target(address, newArmrInteger(from), newArmrInteger(to));
	}

	/** @return the address as an unsigned 32-bit value, -1 if it is not a valid IPv4 address */
	private static long ipv4(String text) {
		final Matcher ip = IPV4.matcher(text);
		if (!ip.matches()) return -1;
		long value = 0;
		for (int i = 1; i <= 4; i++) {
			final int part = Integer.parseInt(ip.group(i));
			if (part > 255) return -1;
			value = (value << 8) | part;
		}
		return value;
	}

	static final class ArmrSocketImpl extends ArmrRuleImpl implements ArmrSocket {

		private final ArmrSocketOperation operation;

		ArmrSocketImpl(ArmrRuleBuilderImpl<ArmrSocket> builder, ArmrSocketOperation operation) {
			super(ArmrRuleType.SOCKET, builder);
			this.operation = operation;
		}

		@Override
		public ArmrSocketOperation getSocketOperation() {
			return operation;
		}
	}

	private static final class Target {
		final ArmrAddress address;
		final ArmrInteger fromPort;
		final ArmrInteger toPort;

		Target(ArmrAddress address, ArmrInteger fromPort, ArmrInteger toPort) {
			this.address = address;
			this.fromPort = fromPort;
			this.toPort = toPort;
		}
	}

	private static final class Operation implements ArmrSocketOperation {

		private final ArmrConstant name;
		private final Map<ArmrSocketType, Target> targets;

		Operation(ArmrConstant name, Map<ArmrSocketType, Target> targets) {
			this.name = name;
			this.targets = targets;
		}

		@Override
		public ArmrConstant getOperationName() {
			return name;
		}

		@Override
		public ArmrBoolean onClientSocket() {
			return ArmrBoolean.valueOf(targets.containsKey(ArmrSocketType.CLIENT));
		}

		@Override
		public ArmrBoolean onServerSocket() {
			return ArmrBoolean.valueOf(targets.containsKey(ArmrSocketType.SERVER));
		}

		@Override
		public ArmrAddress getTargetAddress(ArmrSocketType socketType) {
			final Target target = targets.get(socketType);
			return target == null ? null : target.address;
		}

		@Override
		public ArmrInteger getTargetFromPort(ArmrSocketType socketType) {
			final Target target = targets.get(socketType);
			return target == null ? null : target.fromPort;
		}

		@Override
		public ArmrInteger getTargetToPort(ArmrSocketType socketType) {
			final Target target = targets.get(socketType);
			return target == null ? null : target.toPort;
		}
	}

	private static final class Address implements ArmrAddress {

		private final ArmrString ipAddress;
		private final ArmrString hostname;
		private final ArmrCidr cidr;

		Address(ArmrString ipAddress, ArmrString hostname, ArmrCidr cidr) {
			this.ipAddress = ipAddress;
			this.hostname = hostname;
			this.cidr = cidr;
		}

		@Override
		public ArmrBoolean hasIpAddress() {
			return ArmrBoolean.valueOf(ipAddress != null);
		}

		@Override
		public ArmrString getIpAddress() {
			return ipAddress;
		}

		@Override
		public ArmrBoolean hasHostname() {
			return ArmrBoolean.valueOf(hostname != null);
		}

		@Override
		public ArmrString getHostname() {
			return hostname;
		}

		@Override
		public ArmrBoolean hasCidr() {
			return ArmrBoolean.valueOf(cidr != null);
		}

		@Override
		public ArmrCidr getCidr() {
			return cidr;
		}
	}

	private static final class Cidr implements ArmrCidr, ArmrIpAddress {

		private final ArmrInteger ip;
		private final ArmrInteger maskLength;

		Cidr(int ip, int maskLength) {
			this.ip = newArmrInteger(ip);
			this.maskLength = newArmrInteger(maskLength);
		}

		@Override
		public ArmrIpAddress getIpAddress() {
			return this;
		}

		@Override
		public ArmrInteger getIp() {
			return ip;
		}

		@Override
		public ArmrInteger getMaskLength() {
			return maskLength;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Cidr && ip.equals(((Cidr) o).ip) && maskLength.equals(((Cidr) o).maskLength);
		}

		@Override
		public int hashCode() {
			return 31 * ip.hashCode() + maskLength.hashCode();
		}
	}
}
