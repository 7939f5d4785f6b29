/*
 * Decides whether a request carries multipart content, and turns a URL query string into a map
 * from each parameter name to all its values in the order they appear. Both methods are static and
 * share no state.
 */
package valvirel.core.utils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

/**
 * Utility class for handling HTTP requests.
 */
public class HttpUtils {

    private static final String MULTIPART = "multipart/";

    public static final boolean isMultipartContent(String method, String mimeType) {
        // True only for a POST method, in any letter case, whose mime type starts with
        // "multipart/" in any case.
        if (method != null && mimeType != null && "POST".equalsIgnoreCase(method)) {
            if (mimeType.toLowerCase().startsWith(MULTIPART)) return true;
        }
        return false;
    }

    public static Map<String, List<String>> getParameters(String query) {
        if (query == null || query.length() == 0) return null;

        final Map<String, List<String>> parameters = new HashMap<String, List<String>>();
        try {
            final String[] pairs = query.split("&");
            for (String pair : pairs) {
                final int idx = pair.indexOf("=");
                // The name is URL-decoded only when '=' comes after the first character; a bare
                // "flag" or "=x" is kept whole and undecoded as the name.
                String name = idx > 0
                        ? URLDecoder.decode(pair.substring(0, idx), "UTF-8")
                        : pair;
                if (!parameters.containsKey(name)) {
                    parameters.put(name, new ArrayList<String>());
                }
                // For "a=1&a=2&b" the map becomes a=[1,2], b=[""]; a trailing '=' also gives "".
                String value = idx > 0 && pair.length() > idx + 1
                        ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
                        : "";
                parameters.get(name).add(value);
            }
        } catch (Throwable t) {
            // Any decoding failure is logged and drops all pairs parsed so far.
            VMLog.debugWithTrace(LogCategory.HTTP, t);
            return null;
        }

        return parameters;
    }

}
