/*
 * Adapts an HttpURLConnection to HttpResponse and reads status, message, headers and URL directly
 * from the connection. A body stream can be supplied at construction to replace the connection's
 * own stream.
 */
package oceanic.connectivity.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class UrlConnectionHttpResponse implements HttpResponse {

    private final HttpURLConnection connection;
    private final InputStream inputStream;

    public UrlConnectionHttpResponse(HttpURLConnection connection) {
        this.connection = connection;
        // A null stream here makes getInputStream fall back to the connection's own stream.
        this.inputStream = null;
    }

    public UrlConnectionHttpResponse(HttpURLConnection connection, InputStream inputStream) {
        this.connection = connection;
        this.inputStream = inputStream;
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public String getHeader(String name) throws IOException {
        return connection.getHeaderField(name);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // A supplied stream is returned as it is on every call; without one, each call asks the
        // connection for its stream.
        if (inputStream == null) {
            return connection.getInputStream();
        }
        return inputStream;
    }

    @Override
    public String getDestination() {
        return connection.getURL().toString();
    }

}
