/*
 * Turns a node-config response into a NodeConfigResponseMessage. A 200 response has its body
 * mapped from JSON, a 404 yields null, and any other status raises an IOException.
 */
package oceanic.connectivity.api;

import java.io.IOException;
import java.io.InputStream;

import oceanic.connectivity.JsonMessagesTranslator;
import oceanic.connectivity.http.HttpResponse;
import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.logger.Logger;
import oceanic.portal.messages.NodeConfigResponseMessage;

public final class NodeConfigResponseHandlers
{
	public static final HttpResponseHandler<NodeConfigResponseMessage> DEFAULT_RESPONSE_HANDLER
	= new HttpResponseHandler<NodeConfigResponseMessage>() {

		@Override
		public NodeConfigResponseMessage parseResponse(Logger logger, HttpResponse response) throws IOException {
			// This check must come before the 200 check. Otherwise a 404 would throw, whereas here
			// callers get null and have to handle it.
			if(response.getResponseCode() == 404) {
				return null;
			}

			if(response.getResponseCode() != 200) {
				throw ApiExceptions.badStatusCode(response);
			}

			InputStream inputStream = response.getInputStream();
			// A new, empty message object is passed in for the translator to fill from the JSON
			// body.
			return JsonMessagesTranslator.mapJsonToResponseMessage(logger, inputStream, new NodeConfigResponseMessage());
		}
	};
}
