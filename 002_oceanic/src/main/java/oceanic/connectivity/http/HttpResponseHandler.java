/*
 * Turns an HTTP response into a typed result, with a logger for diagnostics.
 */
package oceanic.connectivity.http;

import java.io.IOException;

import oceanic.logger.Logger;

public interface HttpResponseHandler<T> {

    T parseResponse(Logger logger, HttpResponse response) throws IOException;

}
