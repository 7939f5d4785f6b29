/*
 * Turns the HTTP status of an API discovery response into either success or an exception. Status
 * 200 returns null. Codes 201 to 499 raise ClientErrorException, and every other code raises a
 * plain IOException.
 */
package oceanic.connectivity.api;

import java.io.IOException;

import oceanic.connectivity.ClientErrorException;
import oceanic.connectivity.http.HttpResponse;
import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.logger.Logger;

public final class ApiDiscoveryResponseHandler
{
	public static final HttpResponseHandler<Void> HTTP_HANDLER = new HttpResponseHandler<Void>() {

		@Override
		public Void parseResponse(Logger logger, HttpResponse response) throws IOException {
			int statusCode = response.getResponseCode();
			if(statusCode == 200) {
				return null;
			}
			// This range starts at 200, so other 2xx codes and all 3xx and 4xx codes count as
			// client errors. For example, 204 or 404 throws ClientErrorException, while 500 or 199
			// falls through to the IOException below.
			if(200 <= statusCode && statusCode <= 499) {
				throw new ClientErrorException(ApiExceptions.responseMessage(response));
			}
			throw ApiExceptions.badStatusCode(response);
		}
	};
}
