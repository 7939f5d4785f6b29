/*
 * Stores socket rules and answers access checks for accept, bind, connect and server-bind
 * operations. addRule classifies each rule into one or more SocketRuleType values and files it by
 * target into a per-type table. The tables are keyed by exact IPv4 address, hostname or CIDR, and
 * each entry is an ApipHostHandler that gathers the rules for that target by port. activate
 * commits every host handler so it compiles its operation handlers, and deactivate clears their
 * reports. checkAccess consults the tables in a fixed order and allows access when nothing
 * matches. Equality and hashing depend only on the set of accepted rules.
 */
package valvirel.core.armr.socket;

import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.socket.ArmrAddress;
import renlera.api.socket.ArmrCidr;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.apip.armr.handler.ApipOperationHandler;
import valvirel.core.armr.ArmrStorage;
import valvirel.core.armr.storage.holder.SimpleStorage;
import valvirel.core.cache.FqdnLookupTable;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.privileges.PrivilegedContext;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;
import valvirel.core.utils.NetworkUtils;

import static renlera.java.ArmrPrimitives.toJavaBoolean;
import static renlera.java.ArmrPrimitives.toJavaInt;

/**
 * <pre>
 * The socket rules configuration.
 * </pre>
 */
public class ArmrSocketRuleStorage implements ArmrStorage<ArmrSocket>, SimpleStorage
{
	/**
	 * Every rule accepted by addRule. A socket is added only when all of its rule types were
	 * stored, and isEmpty, equals and hashCode read only this set.
	 */
	private final Set<ArmrSocket> rulesInStorage= new HashSet<ArmrSocket>();

	private final PrivilegedContext privilegedContext;

	/**
	 * One IP table per rule type. checkAccess also reads the SocketConstants.ANY_IP4 entry of the
	 * same table as its last fallback.
	 */
	private final IpAddressLookupTable<ApipHostHandler> acceptIpRules= new IpAddressLookupTable<ApipHostHandler>();
	private final IpAddressLookupTable<ApipHostHandler> bindIpRules= new IpAddressLookupTable<ApipHostHandler>();
	private final IpAddressLookupTable<ApipHostHandler> connectIpRules= new IpAddressLookupTable<ApipHostHandler>();
	private final IpAddressLookupTable<ApipHostHandler> serverBindIpRules= new IpAddressLookupTable<ApipHostHandler>();

	/**
	 * Hostname and CIDR tables exist only for accept and connect, matching the types that
	 * fqdnRules and cidrRules accept.
	 */
	private final FqdnLookupTable<ApipHostHandler> acceptFqdnRules= new FqdnLookupTable<ApipHostHandler>();
	private final FqdnLookupTable<ApipHostHandler> connectFqdnRules= new FqdnLookupTable<ApipHostHandler>();

	private final CidrLookupTable<ApipHostHandler> acceptCidrRules= new CidrLookupTable<ApipHostHandler>();
	private final CidrLookupTable<ApipHostHandler> connectCidrRules= new CidrLookupTable<ApipHostHandler>();

	private final ArmrRuleLimiter ruleLimiter;
	private final ArmrRuleEventService ruleEventService;
	private final TaintSwitch taintSwitch;
	private final TaintInformationService taintInformationService;

	ArmrSocketRuleStorage(ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService,
						  PrivilegedContext privilegedContext, TaintSwitch taintSwitch,
						  TaintInformationService taintInformationService)
	{
		this.privilegedContext= privilegedContext;
		this.ruleLimiter= ruleLimiter;
		this.ruleEventService= ruleEventService;
		this.taintSwitch= taintSwitch;
		this.taintInformationService= taintInformationService;
	}

	/**
	 * Maps a rule type to its IP table. Any type other than the four handled here is rejected with
	 * IllegalArgumentException.
	 */
	private IpAddressLookupTable<ApipHostHandler> ipRules(SocketRuleType type)
	{
		switch(type)
		{
			case SOCKET_ACCEPT:
				return this.acceptIpRules;

			case SOCKET_BIND:
				return this.bindIpRules;

			case SOCKET_CONNECT:
				return this.connectIpRules;

			case SOCKET_SERVERBIND:
				return this.serverBindIpRules;

			default:
				throw new IllegalArgumentException(Messages.RulesValidation.unsupportedSocketRuleType(type));
		}
	}

	/**
	 * Only accept and connect have hostname tables. Callers check isFqdnConfigurationSupported
	 * first, and any other type throws.
	 */
	private FqdnLookupTable<ApipHostHandler> fqdnRules(SocketRuleType type)
	{
		switch(type)
		{
			case SOCKET_ACCEPT:
				return this.acceptFqdnRules;

			case SOCKET_CONNECT:
				return this.connectFqdnRules;

			default:
				throw new IllegalArgumentException(Messages.RulesValidation.unsupportedSocketRuleType(type));
		}
	}

	/**
	 * Same contract as fqdnRules, for the CIDR tables guarded by isCidrNotationSupported.
	 */
	private CidrLookupTable<ApipHostHandler> cidrRules(SocketRuleType type)
	{
		switch(type)
		{
			case SOCKET_ACCEPT:
				return this.acceptCidrRules;

			case SOCKET_CONNECT:
				return this.connectCidrRules;

			default:
				throw new IllegalArgumentException(Messages.RulesValidation.unsupportedSocketRuleType(type));
		}
	}

	/**
	 * <pre>
	 * Checks access based on hostname (optional), address bytes (mandatory) and port.
	 * Rules are looked up by exact IP address, then FQDN, then CIDR and finally the wildcard address;
	 * when none of them matches, access is allowed.
	 * FQDN and CIDR can be configured only for ACCEPT and CONNECT.
	 * Only IP4 addresses are supported; for other addresses this method returns true.
	 * </pre>
	 */
	public boolean checkAccess(SocketRuleType type, String hostName, byte[] address, int port)
	{
		return this.checkAccess(type, new SocketDescriptor(hostName, address, port));
	}

	/**
	 * Lookup order is exact IP, then hostname, then CIDR, then the ANY_IP4 entry of the IP table.
	 * The first step that yields a handler decides the result, and access is allowed when none
	 * does. A host entry with no handler for the port and no wildcard yields null, so the search
	 * moves on to the next step.
	 */
	private boolean checkAccess(SocketRuleType type, SocketDescriptor descriptor)
	{
		if(descriptor.address.length != 4)
		{
			BuiltInSelfTest.NET.failIfEnabled("Socket rules only supports IP4 addresses");
			return true;
		}

		// Checks made inside a privileged context are allowed before any rule lookup.
		if(this.privilegedContext.isInsidePrivilegedContext())
		{
			return true;
		}

		// Negative ports are clamped to 0 so they can index the port arrays; for example, -1 is
		// looked up as port 0.
		int max= Math.max(descriptor.port, 0);

		IpAddressLookupTable<ApipHostHandler> table= this.ipRules(type);
		ApipOperationHandler<SocketDescriptor> handler= retrieve(table, descriptor.address, max);

		if(handler != null)
		{
			return handler.checkAccess(descriptor, ArmrRuleEventExtensionContainer.EMPTY);
		}

		if(type.isFqdnConfigurationSupported())
		{
			FqdnLookupTable<ApipHostHandler> table1= this.fqdnRules(type);

			if(!table1.isEmpty())
			{
				// The reverse lookup runs only when this type has hostname rules and the caller
				// gave no hostname. A null result skips the FQDN step.
				String hostname= descriptor.hostName == null
					? NetworkUtils.resolveIpToHostname(descriptor.address) : descriptor.hostName;

				if(hostname != null)
				{
					handler= retrieveFqdn(table1, hostname, max);
					if(handler != null)
					{
						return handler.checkAccess(descriptor);
					}
				}
			}
		}

		if(type.isCidrNotationSupported())
		{
			// The CIDR table returns the most specific block that contains the address, and that
			// host handler then picks the handler for the port.
			ApipHostHandler cidrHostHandler= this.cidrRules(type).get(descriptor.ipV4Address());

			if(cidrHostHandler != null)
			{
				handler= cidrHostHandler.get(max);

				if(handler != null)
				{
					return handler.checkAccess(descriptor);
				}
			}
		}

		handler= retrieve(table, SocketConstants.ANY_IP4, max);
		if(handler != null)
		{
			return handler.checkAccess(descriptor, ArmrRuleEventExtensionContainer.EMPTY);
		}

		return true;
	}

	@Override
	public boolean addRule(ArmrSocket socket)
	{
		// Upgrade rules are recognized before classification, and both helpers reject them with a
		// link error.
		if(isTcpToSslOrTlsUpgrade(socket, ArmrActionAttribute.SECURE))
		{
			// TCP to SSL upgrade rules are not supported and always rejected
			return this.addTcpToSslRule(socket);
		}

		if(isTcpToSslOrTlsUpgrade(socket, ArmrActionAttribute.UPGRADE_TLS))
		{
			// TLS upgrade rules are not supported and always rejected
			return this.addTlsUpgradeRule(socket);
		}

		ArmrConstant operationName= socket.getSocketOperation().getOperationName();
		// A bind rule can yield two types, client and server. The types are therefore collected in
		// a set, and the rule is stored once per type.
		EnumSet<SocketRuleType> ruleTypes= EnumSet.noneOf(SocketRuleType.class);

		if(ArmrSocketConstants.ACCEPT_KEY.equals(operationName))
		{
			ruleTypes.add(SocketRuleType.SOCKET_ACCEPT);
		}
		else if(ArmrSocketConstants.BIND_KEY.equals(operationName))
		{
			if(toJavaBoolean(socket.getSocketOperation().onClientSocket()))
			{
				ruleTypes.add(SocketRuleType.SOCKET_BIND);
			}
			if(toJavaBoolean(socket.getSocketOperation().onServerSocket()))
			{
				ruleTypes.add(SocketRuleType.SOCKET_SERVERBIND);
			}
		}
		else if(ArmrSocketConstants.CONNECT_KEY.equals(operationName))
		{
			ruleTypes.add(SocketRuleType.SOCKET_CONNECT);
		}

		// The set stays empty for operations other than accept, bind and connect, and for a bind
		// flagged for neither socket kind.
		if(ruleTypes.isEmpty())
		{
			this.ruleEventService.processRuleLinkError(socket, "socket rule configuration not supported");
			return false;
		}

		for(SocketRuleType type : ruleTypes)
		{
			// Target address and ports are read separately for each type, because the operation
			// exposes them per ArmrSocketType.
			ArmrSocketType armrSocketType= type.getArmrSocketType();

			ArmrSocketOperation socketOperation= socket.getSocketOperation();
			ArmrAddress targetAddress= socketOperation.getTargetAddress(armrSocketType);

			int fromPort= toJavaInt(socketOperation.getTargetFromPort(armrSocketType));
			int toPort= toJavaInt(socketOperation.getTargetToPort(armrSocketType));

			if(toJavaBoolean(targetAddress.hasIpAddress()))
			{
				// The IP is re-parsed from its string form into the byte array that keys the IP
				// table.
				byte[] address= NetworkUtils.parseIP4Address(targetAddress.getIpAddress().toString());

				if(address == null)
				{
					this.ruleEventService.processRuleLinkError(socket, "invalid IP4 address");
					// the rule is rejected when its target address cannot be parsed
					return false;
				}

				this.store(this.ipRules(type), address, fromPort, toPort, socket, type);
			}
			else if(toJavaBoolean(targetAddress.hasHostname()))
			{
				// Hostname targets are accepted only for types that have a hostname table; for any
				// other type the rule is rejected with a link error.
				if(type.isFqdnConfigurationSupported())
				{
					String hostname= targetAddress.getHostname().toString();

					this.storeFqdn(this.fqdnRules(type), hostname, fromPort, toPort, socket, type);
				}
				else
				{
					this.ruleEventService.processRuleLinkError(socket,
						Messages.RulesValidation.fqdnIsNotSupported(type.getOperationName().toString()));
					return false;
				}
			}
			else if(toJavaBoolean(targetAddress.hasCidr()))
			{
				// CIDR targets follow the same rule: they are accepted only for types with a CIDR
				// table.
				if(type.isCidrNotationSupported())
				{
					ArmrCidr cidr= targetAddress.getCidr();

					this.storeCidr(this.cidrRules(type), cidr, fromPort, toPort, socket, type);
				}
				else
				{
					this.ruleEventService.processRuleLinkError(socket,
						Messages.RulesValidation.cidrIsNotSupported(type.getOperationName().toString()));
					return false;
				}
			}
			else
			{
				// An address with no IP, hostname or CIDR is rejected without a link error event.
				BuiltInSelfTest.ARMR.failIfEnabled("ARMR Socket did not provide ArmrAddress with IP or the hostname.");
				return false;
			}
		}

		this.rulesInStorage.add(socket);
		return true;
	}

	/**
	 * True only for an accept rule on a server socket whose action carries an attribute, targets
	 * the connection and has exactly the given attribute.
	 */
	private static boolean isTcpToSslOrTlsUpgrade(ArmrSocket socket, ArmrActionAttribute attribute)
	{
		if(!ArmrSocketConstants.ACCEPT_KEY.equals(socket.getSocketOperation().getOperationName()))
		{
			return false;
		}

		if(!toJavaBoolean(socket.getSocketOperation().onServerSocket()))
		{
			return false;
		}

		if(!(socket.getAction() instanceof ArmrActionWithAttribute))
		{
			return false;
		}

		ArmrActionWithAttribute action= (ArmrActionWithAttribute) socket.getAction();
		return (ArmrActionTarget.CONNECTION.equals(action.getTarget()))
									&& attribute.equals(action.getAttribute());
	}

	private boolean addTcpToSslRule(ArmrSocket socket)
	{
		this.ruleEventService.processRuleLinkError(socket, "socket rule configuration not supported");
		return false;
	}

	private boolean addTlsUpgradeRule(ArmrSocket socket)
	{
		this.ruleEventService.processRuleLinkError(socket, "socket rule configuration not supported");
		return false;
	}

	@SuppressWarnings("ConstantConditions")
	private void store(IpAddressLookupTable<ApipHostHandler> table, byte[] address,
					   int fromPort, int toPort, ArmrSocket socket, final SocketRuleType type)
	{
		// The host handler is created on the first rule for an address, and later rules are merged
		// into it. storeFqdn and storeCidr follow the same pattern.
		ApipHostHandler handler= table.get(address);

		if(handler == null)
		{
			ApipHostHandler newHandler= new ApipHostHandler(
				type, this.ruleLimiter, this.ruleEventService, this.taintSwitch, this.taintInformationService);

			newHandler.put(fromPort, toPort, socket);

			table.put(address, newHandler);
		}
		else
		{
			handler.put(fromPort, toPort, socket);
		}
	}

	private void storeFqdn(FqdnLookupTable<ApipHostHandler> table, String hostname, int fromPort, int toPort,
						   ArmrSocket socket, final SocketRuleType type)
	{
		ApipHostHandler handler= table.get(hostname);

		if(handler == null)
		{
			ApipHostHandler newHandler= new ApipHostHandler(
				type, this.ruleLimiter, this.ruleEventService, this.taintSwitch, this.taintInformationService);

			newHandler.put(fromPort, toPort, socket);

			table.put(hostname, newHandler);
		}
		else
		{
			handler.put(fromPort, toPort, socket);
		}
	}

	private void storeCidr(CidrLookupTable<ApipHostHandler> table, ArmrCidr cidr,
						   int fromPort, int toPort, ArmrSocket socket, final SocketRuleType type)
	{
		// Existing CIDR entries are found by an equal ArmrCidr. A new entry is keyed by a wrapper,
		// so the table can match addresses against it.
		ApipHostHandler handler= table.get(cidr);

		if(handler == null)
		{
			ApipHostHandler newHandler= new ApipHostHandler(type, this.ruleLimiter, this.ruleEventService,
				this.taintSwitch, this.taintInformationService);

			newHandler.put(fromPort, toPort, socket);

			table.put(new ArmrCidrWrapper(cidr), newHandler);
		}
		else
		{
			handler.put(fromPort, toPort, socket);
		}
	}

	/**
	 * Returns null both when the address has no entry and when its host handler has no handler for
	 * the port.
	 */
	private static ApipOperationHandler<SocketDescriptor> retrieve(IpAddressLookupTable<ApipHostHandler> table,
																   byte[] address, int port)
	{
		ApipHostHandler handler= table.get(address);

		if(handler == null) return null;

		return handler.get(port);
	}

	private static ApipOperationHandler<SocketDescriptor> retrieveFqdn(FqdnLookupTable<ApipHostHandler> table,
																		String hostname, int port)
	{
		ApipHostHandler handler= table.get(hostname);

		if(handler == null) return null;

		return handler.get(port);
	}

	@Override
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public boolean isEmpty()
	{
		return this.rulesInStorage.isEmpty();
	}

	private static void activate(Collection<ApipHostHandler> values)
	{
		for(ApipHostHandler handler : values)
		{
			handler.commit();
		}
	}

	/**
	 * Must run after all addRule calls, because commit compiles each host handler and releases its
	 * maker. Until then checkAccess finds no handlers and allows access.
	 */
	@Override
	public void activate()
	{
		activate(this.acceptIpRules.getValues());
		activate(this.bindIpRules.getValues());
		activate(this.connectIpRules.getValues());
		activate(this.serverBindIpRules.getValues());

		activate(this.acceptFqdnRules.getValues());
		activate(this.connectFqdnRules.getValues());

		activate(this.acceptCidrRules.getValues());
		activate(this.connectCidrRules.getValues());
	}

	private static void deactivate(Collection<ApipHostHandler> values)
	{
		for(ApipHostHandler handler : values)
		{
			handler.clear();
		}
	}

	/**
	 * Clears the report of each host handler. Those reports are created by activate, so this call
	 * depends on activate having run first.
	 */
	@Override
	public void deactivate()
	{
		deactivate(this.acceptIpRules.getValues());
		deactivate(this.bindIpRules.getValues());
		deactivate(this.connectIpRules.getValues());
		deactivate(this.serverBindIpRules.getValues());

		deactivate(this.acceptFqdnRules.getValues());
		deactivate(this.connectFqdnRules.getValues());

		deactivate(this.acceptCidrRules.getValues());
		deactivate(this.connectCidrRules.getValues());
	}

	/**
	 * Two storages are equal when they accepted the same rules, whatever their tables contain.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(this == o) return true;
		if(!(o instanceof ArmrSocketRuleStorage)) return false;
		ArmrSocketRuleStorage that= (ArmrSocketRuleStorage) o;
		return this.rulesInStorage.equals(that.rulesInStorage);
	}

	@Override
	public int hashCode()
	{
		return this.rulesInStorage.hashCode();
	}
}
