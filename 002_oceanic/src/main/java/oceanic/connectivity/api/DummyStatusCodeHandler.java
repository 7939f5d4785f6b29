package oceanic.connectivity.api;

import java.io.IOException;

import oceanic.connectivity.http.HttpResponse;
import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.logger.Logger;

/**
 * A minimal {@link HttpResponseHandler} used to check if a response code is 200
 */
public final class DummyStatusCodeHandler
{
	public static final HttpResponseHandler<Void> HTTP_HANDLER = new HttpResponseHandler<Void>() {
		@Override
		public Void parseResponse(Logger logger, HttpResponse response) throws IOException {
			// Only the status is checked and the body is never read, so any code but 200 fails,
			// even another 2xx.
			if(response.getResponseCode() != 200) {
				throw ApiExceptions.badStatusCode(response);
			}
			return null;
		}
	};
}
