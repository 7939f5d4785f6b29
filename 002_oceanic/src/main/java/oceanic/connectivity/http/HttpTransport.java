/*
 * Template for HTTP transports in which the final send and query methods both delegate to one
 * abstract exchange, so a subclass implements only exchange. send passes a request body; query
 * passes null content, which the transport treats as a request without a body.
 */
package oceanic.connectivity.http;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import oceanic.connectivity.BasicAuthentication;
import oceanic.connectivity.HttpRequestMethod;

public abstract class HttpTransport {

    public final <T> T send(
            BasicAuthentication authentication,
            HttpRequestMethod method,
            URL destination,
            Map<String, String> headers,
            byte[] content,
            HttpResponseHandler<T> responseHandler
    ) throws IOException {
        return exchange(authentication, method, destination, headers, content, responseHandler);
    }

    public final <T> T query(
            BasicAuthentication authentication,
            HttpRequestMethod method,
            URL destination,
            Map<String, String> headers,
            HttpResponseHandler<T> responseHandler
    ) throws IOException {
        // Passing null as content makes DefaultHttpTransport set no Content-Length and leave
        // output disabled.
        return exchange(authentication, method, destination, headers, null, responseHandler);
    }

    protected abstract <T> T exchange(
            BasicAuthentication authentication,
            HttpRequestMethod method,
            URL destination,
            Map<String, String> headers,
            byte[] content,
            HttpResponseHandler<T> responseHandler
    ) throws IOException;
}
