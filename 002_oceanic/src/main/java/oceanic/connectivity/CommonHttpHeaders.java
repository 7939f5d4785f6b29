/*
 * Builds the Content-Type and UTF-8 Charset headers for outgoing requests, as new mutable maps.
 */
package oceanic.connectivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class CommonHttpHeaders {

    private static final Map<String, String> JSON_UTF8_HTTP_HEADERS;

    static {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", MediaType.APPLICATION_JSON.getContentType());
        headers.put("Charset", "UTF-8");
        // The shared template is wrapped as unmodifiable, so the factory method below must copy
        // it.
        JSON_UTF8_HTTP_HEADERS = Collections.unmodifiableMap(headers);
    }

    public static Map<String, String> makeDefaultHttpHeadersForJsonMessage() {
        // Each call returns a fresh HashMap, so callers can add headers without touching the
        // shared template or each other's maps.
        return new HashMap<String, String>(JSON_UTF8_HTTP_HEADERS);
    }

    public static Map<String, String> makeHttpHeaders(MediaType mediaType) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", mediaType.getContentType());
        headers.put("Charset", "UTF-8");
        return headers;
    }
}
