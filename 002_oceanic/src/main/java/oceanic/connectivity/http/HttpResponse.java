/*
 * Read-only view of an HTTP response: status code, reason phrase, headers, body stream and the URL
 * it came from.
 */
package oceanic.connectivity.http;

import java.io.IOException;
import java.io.InputStream;

public interface HttpResponse {

    int getResponseCode() throws IOException;

    String getResponseMessage() throws IOException;

    String getHeader(String name) throws IOException;

    InputStream getInputStream() throws IOException;

    String getDestination();

}
