/*
 * Builds ApipOperationHandlers from specifications by asking a wrapped OperationHandlerMaker for
 * base handlers. It wraps them with an API-context filter when the rule has one, and turns tainted
 * rules into TaintOperationHandlers. Handlers are cached per rule, so specifications sharing a
 * rule share one handler. Creating tainted handlers also gathers the taint sources they need,
 * which createReport snapshots together with the base maker's report.
 */
package valvirel.core.apip.armr.handler;

import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.apip.armr.handler.filter.ApiContextFilter;
import valvirel.core.apip.armr.handler.filter.ApiContextFilters;
import valvirel.core.armr.handler.EventPayloadHandler;
import valvirel.core.armr.handler.OperationHandler;
import valvirel.core.armr.handler.OperationHandlerMaker;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;
import valvirel.core.tainting.TaintInformationService;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintSwitch;

public final class ApipOperationHandlerMaker<P, R extends ArmrActionableRule & ArmrDataInputsRule & ArmrApiFilterRule>
{

	private ApipOperationHandlerMaker(
		TaintOperationHandler.TaintStringExtractor<P> taintExtrator, OperationHandlerMaker<R, P> baseMaker,
		TaintSwitch taintSwitch, TaintInformationService taintInformationService )
	{
		this.taintExtrator = taintExtrator;
		this.baseMaker = baseMaker;
		this.taintSwitch = taintSwitch;
		this.taintInformationService = taintInformationService;
	}

	public ApipOperationHandlerMaker(
		TaintOperationHandler.TaintStringExtractor<P> taintExtrator,
		EventPayloadHandler<R, P> eventPayloadHandler,
		ArmrRuleLimiter armrRuleLimiter,
		ArmrRuleEventService armrRuleEventService,
		TaintSwitch taintSwitch, TaintInformationService taintInformationService )
	{
		// The public constructor builds its own OperationHandlerMaker, so register and
		// getKnownRules act on that internal instance.
		this(
			taintExtrator,
			new OperationHandlerMaker<R, P>( eventPayloadHandler, armrRuleLimiter, armrRuleEventService ),
			taintSwitch,
			taintInformationService );

	}


	public void register( R rule )
	{
		baseMaker.register( rule );
	}


	public Collection<R> getKnownRules()
	{
		return baseMaker.getKnownRules();
	}


	/**
	 * An untainted rule whose action is ALLOW takes the whole decision. No tainted handler is
	 * built for the paired tainted rule, which is recorded in taintSuppressedByAllow instead, and
	 * its taint sources are never added. Otherwise both sides are resolved, and either may be
	 * null.
	 */
	public ApipOperationHandler<P> summonHandler( ApipHandlerSpecification<R> handlerSpecification )
	{
		OperationHandler<P> operationHandler = getUntaintedHandler( handlerSpecification.untaintedRule );
		if( handlerSpecification.untaintedRule != null &&
			handlerSpecification.untaintedRule.getAction().getActionType() == ArmrActionType.ALLOW )
		{
			if( handlerSpecification.taintedRule != null )
			{
				taintSuppressedByAllow.add( handlerSpecification.taintedRule );
			}
			return new ApipOperationHandler<P>( operationHandler, null );

		}

		TaintOperationHandler<P> taintedHandler = getTaintedHandler( handlerSpecification.taintedRule );
		return new ApipOperationHandler<P>( operationHandler, taintedHandler );
	}


	public ApipRuleUsageAndTaintReport<R> createReport()
	{
		// Takes a snapshot so the report keeps the sources known now, even if later handlers add
		// more. Copying from an EnumSet also works when it is empty.
		EnumSet<TaintSource> taintSources = EnumSet.copyOf( this.taintSources );
		return new ApipRuleUsageAndTaintReport<R>( taintSwitch, taintSources, baseMaker.createReport() );
	}


	/**
	 * Returns the live set, which grows as new tainted handlers are created.
	 */
	public Set<TaintSource> getTaintSources()
	{
		return taintSources;
	}



	//section: Implementation

	private final TaintOperationHandler.TaintStringExtractor<P> taintExtrator;
	private final OperationHandlerMaker<R, P> baseMaker;
	private final TaintSwitch taintSwitch;
	private final TaintInformationService taintInformationService;

	private final Set<R> taintSuppressedByAllow = new HashSet<R>();
	private final Set<TaintSource> taintSources = EnumSet.noneOf( TaintSource.class );

	/**
	 * Both caches are keyed by rule, so lookups depend on the rule type's equals and hashCode.
	 */
	private final Map<R, OperationHandler<P>> untaintedOperations = new HashMap<R, OperationHandler<P>>();
	private final Map<R, TaintOperationHandler<P>> taintedOperations = new HashMap<R, TaintOperationHandler<P>>();


	private final OperationHandler<P> getUntaintedHandler( R rule )
	{
		if( rule == null )
		{
			return null;
		}
		OperationHandler<P> handler = untaintedOperations.get( rule );
		if( handler != null )
		{
			return handler;

		}
		OperationHandler<P> operationHandler = createOperationHandler( rule );
		untaintedOperations.put( rule, operationHandler );
		return operationHandler;
	}


	private final TaintOperationHandler<P> getTaintedHandler( R rule )
	{
		if( rule == null )
		{
			return null;
		}
		TaintOperationHandler<P> handler = taintedOperations.get( rule );
		if( handler != null )
		{
			return handler;

		}
		// Created once per rule and reused by later calls, so its taint sources are added only on
		// first creation.
		TaintOperationHandler<P> taintedHandler = createTaintedHandler( rule );
		taintedOperations.put( rule, taintedHandler );
		return taintedHandler;
	}


	private TaintOperationHandler<P> createTaintedHandler( R rule )
	{
		// A tainted rule's base handler is built here and is not taken from untaintedOperations,
		// even if the same rule appears there.
		OperationHandler<P> operationHandler = createOperationHandler( rule );
		TaintOperationHandler<P> taintedHandler = TaintOperationHandler.create(
			rule, operationHandler, taintExtrator,
			taintInformationService );

		taintSources.addAll( taintedHandler.getTaintSources() );
		return taintedHandler;
	}


	private OperationHandler<P> createOperationHandler( R rule )
	{
		OperationHandler<P> operationHandler = baseMaker.summonHandler( rule );
		ArmrApiFilter apiFilter = rule.getApiFilter();
		if( apiFilter == null )
		{
			return operationHandler;

		}
		else
		{
			// A rule with an API filter is checked only for requests matching it.
			// ApiContextOperationHandler allows all other requests.
			ApiContextFilter apiContextFilter = ApiContextFilters.forFilter( apiFilter );
			return new ApiContextOperationHandler<P>( operationHandler, apiContextFilter );
		}
	}

}
