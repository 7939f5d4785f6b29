/*
 * Holds the socket rules for one target host of one socket rule type and turns them into per-port
 * operation handlers. put merges each rule into one of two places: a wildcard specification when
 * fromPort is 0, or one specification per port in the rule's range. commit compiles those
 * specifications through the shared handler maker, commits its report and then drops the maker.
 * get returns the handler for the port, or the wildcard handler when the port has none. So put
 * must come before commit, get yields null until commit has run, and clear relies on the report
 * that commit created.
 */
package valvirel.core.armr.socket;

import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;
import renlera.java.ArmrPrimitives;

import valvirel.core.apip.armr.handler.ApipHandlerSpecification;
import valvirel.core.apip.armr.handler.ApipOperationHandler;
import valvirel.core.apip.armr.handler.ApipOperationHandlerMaker;
import valvirel.core.apip.armr.handler.ApipRuleUsageAndTaintReport;
import valvirel.core.armr.ArmrRulePriority;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSwitch;

final class ApipHostHandler
{
	/**
	 * The port arrays have MAX_PORT + 1 slots, so the port number itself is the index and 65535 is
	 * valid.
	 */
	private static final int MAX_PORT= 65535;
	private final SocketRuleType socketRuleType;

	/**
	 * Registers every rule and compiles the specifications. commit sets it to null, so put and
	 * commit can only be used before the first commit.
	 */
	private ApipOperationHandlerMaker<SocketDescriptor,ArmrSocket> compiler;

	private ApipRuleUsageAndTaintReport<ArmrSocket> compilationReport;

	private ApipHandlerSpecification<ArmrSocket> wildcardRule;

	/**
	 * Allocated on the first port-specific rule. Each slot holds the merge of every port-specific
	 * rule whose range covers that port.
	 */
	private ApipHandlerSpecification<ArmrSocket>[] portRules;

	private ApipOperationHandler<SocketDescriptor> wildcardHandler;

	/**
	 * Filled by configurePortHandlers. A non-null slot takes precedence over wildcardHandler, so
	 * wildcard rules are not consulted for that port.
	 */
	private ApipOperationHandler<SocketDescriptor>[] portHandlers;

	@SuppressWarnings("unchecked")
	ApipHostHandler(SocketRuleType socketRuleType, ArmrRuleLimiter ruleLimiter, ArmrRuleEventService ruleEventService,
					TaintSwitch taintSwitch, TaintInformationService taintInformationService)
	{
		this.socketRuleType= socketRuleType;

		SocketRuleEventPayloadHandler payloadHandler= new SocketRuleEventPayloadHandler(socketRuleType);
		this.compiler= new ApipOperationHandlerMaker<SocketDescriptor,ArmrSocket>(
			SocketDescriptor.TAINT_EXTRACTOR,
			payloadHandler,
			ruleLimiter,
			ruleEventService,
			taintSwitch,
			taintInformationService
		);
	}

	void put(int fromPort, int toPort, ArmrSocket socket)
	{
		this.compiler.register(socket);

		// fromPort 0 marks a rule for every port, and its toPort is not used here.
		if(fromPort == 0)
		{
			this.wildcardRule= merge(this.wildcardRule, socket);
		}
		else
		{
			if(this.portRules == null)
			{
				//noinspection unchecked
				this.portRules= new ApipHandlerSpecification[MAX_PORT + 1];
			}

			// Example: a rule for ports 80..82 is merged into slots 80, 81 and 82, and there it is
			// combined with any earlier rule already stored on 81.
			for(int port= fromPort; port <= toPort; port++)
			{
				this.portRules[port]= merge(this.portRules[port], socket);
			}
		}
	}

	ApipOperationHandler<SocketDescriptor> get(int port)
	{
		if(this.portHandlers != null)
		{
			ApipOperationHandler<SocketDescriptor> portHandler= this.portHandlers[port];

			if(portHandler != null) return portHandler;
		}

		return this.wildcardHandler;
	}

	void commit()
	{
		if(this.wildcardRule != null)
		{
			this.wildcardHandler= this.compiler.summonHandler(this.wildcardRule);
		}

		if(this.portRules != null)
		{
			this.configurePortHandlers();
		}

		this.compilationReport= this.compiler.createReport();
		this.compilationReport.commit();

		// Releasing the maker means it cannot be reused by a later put or commit.
		this.compiler= null;
	}

	void clear()
	{
		this.compilationReport.clear();
	}

	private void configurePortHandlers()
	{
		//noinspection unchecked
		this.portHandlers= new ApipOperationHandler[MAX_PORT + 1];

		// The registered rules are walked only to learn which ports have rules. Each port's
		// handler is summoned once from its already merged specification, however many rules cover
		// that port.
		for(ArmrSocket socket : this.compiler.getKnownRules())
		{
			ArmrSocketOperation socketOperation= socket.getSocketOperation();
			ArmrSocketType armrSocketType= this.socketRuleType.getArmrSocketType();

			int fromPort= ArmrPrimitives.toJavaInt(socketOperation.getTargetFromPort(armrSocketType));
			int toPort= ArmrPrimitives.toJavaInt(socketOperation.getTargetToPort(armrSocketType));

			// Wildcard rules are already compiled into wildcardHandler.
			if(fromPort == 0) continue;

			for(int port= fromPort; port <= toPort; port++)
			{
				if(this.portHandlers[port] == null)
				{
					this.portHandlers[port]= this.compiler.summonHandler(this.portRules[port]);
				}
			}
		}
	}

	private static ApipHandlerSpecification<ArmrSocket> merge(ApipHandlerSpecification<ArmrSocket> specification,
															  ArmrSocket socket)
	{
		return ApipHandlerSpecification.withRule(specification, socket, ArmrRulePriority.ALLOW_OR_MOST_RESTRICTIVE);
	}
}
