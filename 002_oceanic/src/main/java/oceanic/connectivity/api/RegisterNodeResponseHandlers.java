/*
 * Parses a node registration response. Only status 200 is accepted, and its JSON body is mapped
 * into a new RegisterNodeResponseMessage. Any other code, including other 2xx codes, throws
 * IOException with the code, destination and server message.
 */
package oceanic.connectivity.api;

import java.io.IOException;
import java.io.InputStream;

import oceanic.connectivity.JsonMessagesTranslator;
import oceanic.connectivity.http.HttpResponse;
import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.logger.Logger;
import oceanic.portal.messages.RegisterNodeResponseMessage;

public final class RegisterNodeResponseHandlers
{
	public static final HttpResponseHandler<RegisterNodeResponseMessage> DEFAULT_RESPONSE_HANDLER
	= new HttpResponseHandler<RegisterNodeResponseMessage>() {

		@Override
		public RegisterNodeResponseMessage parseResponse(Logger logger, HttpResponse response)
				throws IOException {
			if(response.getResponseCode() != 200)
				throw ApiExceptions.badStatusCode(response);

			InputStream inputStream = response.getInputStream();
			return JsonMessagesTranslator.mapJsonToResponseMessage(logger, inputStream, new RegisterNodeResponseMessage());
		}
	};
}
