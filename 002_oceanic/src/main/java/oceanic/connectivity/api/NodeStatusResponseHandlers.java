/*
 * Turns a node-status response into a NodeStatusResponseMessage. Codes 401, 403 and 404 are not
 * thrown. They come back as a message that carries the code. A 200 body is mapped from JSON, and
 * any other status throws IOException.
 */
package oceanic.connectivity.api;

import java.io.IOException;
import java.io.InputStream;

import oceanic.connectivity.JsonMessagesTranslator;
import oceanic.connectivity.http.HttpResponse;
import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.logger.Logger;
import oceanic.portal.messages.NodeStatusResponseMessage;

public final class NodeStatusResponseHandlers
{
	public static final HttpResponseHandler<NodeStatusResponseMessage> DEFAULT_RESPONSE_HANDLER
	= new HttpResponseHandler<NodeStatusResponseMessage>() {

		@Override
		public NodeStatusResponseMessage parseResponse(Logger logger, HttpResponse response) throws IOException {
			int responseStatusCode = response.getResponseCode();

			// For example, a 403 returns new NodeStatusResponseMessage(403) without reading the
			// body, so the caller checks the status in the message.
			if(isAcceptedErrorResponseCode(responseStatusCode)) {
				return new NodeStatusResponseMessage(responseStatusCode);
			}

			if(responseStatusCode != 200) {
				throw ApiExceptions.badStatusCode(response);
			}

			InputStream inputStream = response.getInputStream();
			return JsonMessagesTranslator.mapJsonToResponseMessage(logger, inputStream, new NodeStatusResponseMessage());
		}
	};

	/**
	 * Returns true only for 401, 403 and 404. Adding a code here makes it a returned status
	 * instead of an exception.
	 */
	private static boolean isAcceptedErrorResponseCode(int httpResponseCode) {
		switch(httpResponseCode) {
			case 401:
			case 403:
			case 404:
				return true;
			default:
				return false;
		}
	}
}
