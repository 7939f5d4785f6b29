/*
 * Combines an optional tainted handler with an optional untainted one into a single allow-or-deny
 * decision.
 */
package valvirel.core.apip.armr.handler;

import valvirel.core.armr.handler.OperationHandler;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;

public class ApipOperationHandler<P>
{

	ApipOperationHandler( OperationHandler<P> untaintedHandler, TaintOperationHandler<P> taintedHandler )
	{
		this.untaintedHandler = untaintedHandler;
		this.taintedHandler = taintedHandler;
	}


	public boolean checkAccess( P event )
	{
		return checkAccess( event, ArmrRuleEventExtensionContainer.EMPTY );
	}


	/**
	 * The tainted handler decides first: ALLOW or PROTECT ends the check, and any other result
	 * falls through to the untainted handler.
	 */
	public boolean checkAccess( P event, ArmrRuleEventExtensionContainer extensionContainer )
	{
		if( taintedHandler != null )
		{
			switch( taintedHandler.checkAccess( event, extensionContainer ) )
			{
			case ALLOW:
				return true;
			case PROTECT:
				return false;

			default:
				// Continue to the untainted handler
				break;
			}
		}
		// With no untainted handler, the event is allowed.
		return untaintedHandler == null || untaintedHandler.checkAccess( event, extensionContainer );
	}


	private final OperationHandler<P> untaintedHandler;
	private final TaintOperationHandler<P> taintedHandler;

}
