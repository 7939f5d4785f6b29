/*
 * Performs one HTTP exchange over HttpURLConnection. It adds length and Basic authorization
 * headers, opens the connection with or without the JVM proxy settings, writes any body, connects,
 * and passes the response to the caller's handler. All network work runs between
 * startPrivilegedContext and endPrivilegedContext, and the connection is disconnected after the
 * handler returns or fails.
 */
package oceanic.connectivity.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

import oceanic.Messages;
import oceanic.connectivity.BasicAuthentication;
import oceanic.connectivity.HttpRequestMethod;
import oceanic.connectivity.HttpURLConnectionUtils;
import oceanic.logger.Logger;
import oceanic.privileges.SimplePrivilegedContext;

public class DefaultHttpTransport extends HttpTransport {

    private static final String AUTHORIZATION_HEADER = "Authorization";

    private final Logger logger;
    private final String portalModeLabel;
    private final SimplePrivilegedContext privilegedContext;
    private final boolean useJavaHttpProxy;

    public DefaultHttpTransport(
            Logger logger,
            String portalModeLabel,
            SimplePrivilegedContext privilegedContext,
            boolean useJavaHttpProxy
    ) {
        this.logger = logger;
        this.portalModeLabel = portalModeLabel;
        this.privilegedContext = privilegedContext;
        this.useJavaHttpProxy = useJavaHttpProxy;
    }

    @Override
    protected <T> T exchange(
            BasicAuthentication authentication,
            HttpRequestMethod method,
            URL destination,
            Map<String, String> headers,
            byte[] content,
            HttpResponseHandler<T> responseHandler
    ) throws IOException {
        if (content != null) {
            // The caller's header map is changed in place, so it must be mutable; for example, a
            // 120-byte body adds Content-Length "120".
            headers.put("Content-Length", Integer.toString(content.length));
        }
        // No Authorization header is sent for a null credential or for the AGENT_NOT_REGISTERED
        // marker.
        if (authentication != null && !BasicAuthentication.AGENT_NOT_REGISTERED.equals(authentication)) {
            headers.put(AUTHORIZATION_HEADER, authentication.basicAuthFormat());
        }

        privilegedContext.startPrivilegedContext();
        try {
            // When the proxy flag is false, Proxy.NO_PROXY bypasses any JVM-wide proxy
            // configuration.
            HttpURLConnection conn = (HttpURLConnection) (useJavaHttpProxy ?
                    destination.openConnection() : destination.openConnection(Proxy.NO_PROXY));

            HttpURLConnectionUtils.customizeConnection(conn);

            conn.setDoInput(true);
            // Output is enabled only when there is a body, so query calls, which pass null
            // content, send no body.
            conn.setDoOutput(content != null);
            conn.setRequestMethod(method.name());

            for (String headerKey : headers.keySet()) {
                conn.setRequestProperty(headerKey, headers.get(headerKey));
            }

            if (content != null) {
                OutputStream connStream = HttpURLConnectionUtils.getOutputStream(conn, logger, portalModeLabel);
                // The body is written and its stream closed before connect, and finally closes the
                // stream even if the write fails.
                try {
                    connStream.write(content);
                } finally {
                    connStream.close();
                }
            }

            HttpURLConnectionUtils.connect(conn, logger, portalModeLabel);
            try {
                UrlConnectionHttpResponse response = HttpURLConnectionUtils.logConnectionResponse(logger, conn);
                return responseHandler.parseResponse(logger, response);
            } catch (IOException ex) {
                // Failures while reading or parsing the response are logged with the portal mode
                // label and rethrown unchanged.
                logger.severe(Messages.portalConnectionExceptionMessage(portalModeLabel, ex));
                throw ex;
            } finally {
                conn.disconnect();
            }
        } finally {
            // The privileged context ends even if opening, writing or connecting throws.
            privilegedContext.endPrivilegedContext();
        }
    }

}
