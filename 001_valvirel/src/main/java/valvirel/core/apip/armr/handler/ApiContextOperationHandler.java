/*
 * Decorates an OperationHandler so that its access check applies only to requests whose URI the
 * ApiContextFilter accepts. Other requests are allowed without consulting the base handler.
 */
package valvirel.core.apip.armr.handler;

import valvirel.core.apip.armr.handler.filter.ApiContextFilter;
import valvirel.core.armr.handler.OperationHandler;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.servlet.ServletServiceEvent;

final class ApiContextOperationHandler<P> extends OperationHandler<P>
{

	public ApiContextOperationHandler( OperationHandler<P> baseHandler, ApiContextFilter apiContextFilter )
	{
		this.baseHandler = baseHandler;
		this.apiContextFilter = apiContextFilter;
	}



	@Override
	public boolean checkAccess( P payload, ArmrRuleEventExtensionContainer extensionContainer )
	{
		// Outside a servlet event there is no current request, so the filter is asked about a null
		// URI.
		ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
		String httpRequestURI =
			currentEvent == null ? null :
				ServletServiceEvent.getCurrentHttpRequestURI( currentEvent );

		if( apiContextFilter.accepts( httpRequestURI ) )
		{
			return baseHandler.checkAccess( payload, extensionContainer );

		}
		// Requests outside the context pass.
		return true;
	}




	private final OperationHandler<P> baseHandler;
	private final ApiContextFilter apiContextFilter;

}
