/*
 * Static helpers for HttpURLConnection: one applies fixed settings, two log failures with a
 * portal-mode label and rethrow them, and one builds a UrlConnectionHttpResponse.
 * customizeConnection must run before connect, because URLConnection rejects cache settings once
 * connected.
 */
package oceanic.connectivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import oceanic.Messages;
import oceanic.connectivity.http.UrlConnectionHttpResponse;
import oceanic.logger.Logger;

public class HttpURLConnectionUtils {
	
	/**
	 * The connect limit is 20 seconds and the read limit is 50 seconds.
	 */
	private final static int DEFAULT_CONNECTION_TIMEOUT_MS = 20_000;
	private final static int DEFAULT_READ_TIMEOUT_MS = 50_000;

	public static void customizeConnection(HttpURLConnection conn) {
		conn.setUseCaches(false);
		// Redirects are not followed, so a 3xx response reaches the caller unchanged.
		conn.setInstanceFollowRedirects(false);
		conn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT_MS);
		conn.setReadTimeout(DEFAULT_READ_TIMEOUT_MS);
		SSLUtils.acceptAnyCertificateIfDisabled(conn);
	}

	public static void connect(HttpURLConnection conn, Logger logger, String portalModeLabel)
			throws IOException {
		try {
			conn.connect();
		} catch (IOException ex) {
			logger.severe(Messages.portalConnectionExceptionMessage(portalModeLabel, ex));
			logger.severe(ex);
			// Rethrowing keeps the failure visible to callers after it has been logged.
			throw(ex);
		}
	}
	
	public static OutputStream getOutputStream(HttpURLConnection conn, Logger logger,
			String portalModeLabel) throws IOException {
		try {
			return conn.getOutputStream();
		} catch (IOException ex) {
			logger.severe(Messages.portalConnectionExceptionMessage(portalModeLabel, ex));
			logger.severe(ex);
			throw(ex);
		}
	}

	public static UrlConnectionHttpResponse logConnectionResponse(Logger logger, HttpURLConnection conn) {
    	// Outside debug mode the body stays unread on the connection.
    	if (!logger.isDebugMC()) {
    		return new UrlConnectionHttpResponse(conn);
    	}
		try {
    		logger.debug(String.format("HTTP RESPONSE: %d %s", conn.getResponseCode(), conn.getResponseMessage()));
			for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
				// HttpURLConnection puts the status line under a null key, and it is already
				// logged above.
				if (header.getKey() == null)
					continue;
				for (String value : header.getValue()) {
					logger.debug(String.format("  HTTP HEADER: %s: %s", header.getKey(), value));
				}
			}
			InputStream inputStream = conn.getInputStream();
			// Reading the body uses up the stream, so the bytes are replayed through a
			// ByteArrayInputStream.
			byte[] content = IOUtils.readFully(inputStream, Integer.MAX_VALUE, false);
			logger.debug(String.format("    HTTP BODY: %s\n\n", new String(content)));
			return new UrlConnectionHttpResponse(conn, new ByteArrayInputStream(content));
		} catch (IOException ex) {
			logger.debug(String.format("HTTP IO EXCEPTION: %s\n\n", ex.getMessage()));
    		// On error, such as getInputStream failing on an error status, the plain connection
    		// wrapper is returned.
    		return new UrlConnectionHttpResponse(conn);
		}
	}
}
