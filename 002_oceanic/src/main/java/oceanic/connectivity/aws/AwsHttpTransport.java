/*
 * Sends one HTTP request and hands the response to a caller-supplied handler. send and query both
 * go through exchange, which fills in the content, auth and org headers, lets the
 * AwsHttpAuthenticator add its own data, then opens the connection inside the privileged context.
 * HTTPS connections get a socket factory from Tls12Utils before any header or body is written. A
 * token found in the response header is parsed by JsonWebToken and stored back in the same
 * authenticator, so later requests through this instance share that state.
 */
package oceanic.connectivity.aws;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import oceanic.configuration.TrustStoreConfiguration;
import oceanic.connectivity.BasicAuthentication;
import oceanic.connectivity.ContentEncoder;
import oceanic.connectivity.HttpRequestMethod;
import oceanic.connectivity.HttpURLConnectionUtils;
import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.connectivity.http.UrlConnectionHttpResponse;
import oceanic.logger.Logger;
import oceanic.privileges.SimplePrivilegedContext;
import oceanic.utils.StringUtils;

public final class AwsHttpTransport {

	private final Logger logger;
	private final AwsHttpAuthenticator authenticator;
	private final String orgId;
	private final String portalModeLabel;

	private final SimplePrivilegedContext privilegedContext;

	/**
	 * When false, connections are opened with Proxy.NO_PROXY, so the JVM proxy settings are
	 * ignored.
	 */
	private final boolean useJavaHttpProxy;

	/**
	 * Passed to Tls12Utils; false makes HTTPS connections use a trust-all socket factory.
	 */
	private final boolean validateServerCertificate;
	private final TrustStoreConfiguration trustStoreConfiguration;

	public AwsHttpTransport(
			final AwsHttpAuthenticator authenticator,
			final String orgId,
			final Logger logger,
			final String portalModeLabel,
			final SimplePrivilegedContext simplePrivilegedContext,
			final boolean useJavaHttpProxy,
			final boolean validateServerCertificate,
			final TrustStoreConfiguration trustStoreConfiguration) {
		this.authenticator = authenticator;
		this.orgId = orgId;
		this.logger = logger;
		this.portalModeLabel = portalModeLabel;
		this.privilegedContext = simplePrivilegedContext;
		this.useJavaHttpProxy = useJavaHttpProxy;

		this.validateServerCertificate = validateServerCertificate;
		this.trustStoreConfiguration = trustStoreConfiguration;
	}

	/**
	 * Send content to server and receive response.
	 */
	public <T> T send(
			final BasicAuthentication basicAuthorization,
			final HttpRequestMethod method,
			final URL destination,
			final Map<String, String> headers,
			final byte[] content,
			final ContentEncoder encoder,
			final HttpResponseHandler<T> responseHandler
	) throws IOException {
		return exchange(
				basicAuthorization,
				method,
				destination, headers, content, encoder, responseHandler);
	}


	/**
	 * Send content to server and receive response.
	 * This method is used to get response when there is no content.
	 */
	public <T> T query(
			final BasicAuthentication basicAuthorization,
			final HttpRequestMethod method,
			final URL destination,
			final Map<String, String> headers,
			final HttpResponseHandler<T> responseHandler) throws IOException {
		// Null content means no Content-Length or Content-Encoding header, no output stream and
		// doOutput false, and the null encoder is never touched.
		return exchange(basicAuthorization, method, destination, headers, null, null,
				responseHandler);
	}

	/**
	 * Send content to server and receive response.
	 */
	private <T> T exchange(
			final BasicAuthentication basicAuthorization,
			final HttpRequestMethod method,
			final URL destination,
			final Map<String, String> headers,
			final byte[] content,
			final ContentEncoder encoder,
			final HttpResponseHandler<T> responseHandler
	) throws IOException {
		// The caller's headers map is modified in place, so it must be mutable. Content-Length is
		// the raw array length, so a 512-byte array gives "512".
		if (content != null) {
			headers.put("Content-Length", Integer.toString(content.length));

			if (encoder.getContentEncoding() != null) {
				headers.put("Content-Encoding", encoder.getContentEncoding());
			}
		}

		// A null credential or the unregistered-agent credential sends no X-WTK-Auth header.
		if (basicAuthorization != null
				&& !BasicAuthentication.AGENT_NOT_REGISTERED.equals(basicAuthorization)) {
			headers.put("X-WTK-Auth",
					basicAuthorization.basicAuthFormat());
		}

		headers.put("X-WTK-OrgId", orgId);

		// Runs after the fixed headers are added and before they are copied onto the connection,
		// so it sees them and whatever it puts in the map is sent.
		authenticator.addAuthenticationData(destination, method, headers, content);

		// Started before the connection is opened; the outer finally ends it even if opening,
		// writing or parsing throws.
		privilegedContext.startPrivilegedContext();

		try {
			HttpURLConnection conn = (HttpURLConnection)
					(useJavaHttpProxy
							? destination.openConnection()
							: destination.openConnection(Proxy.NO_PROXY));
			customizeConnection(conn);
			// The socket factory has to be set before the connection is established
			forceTls12IfSupported(logger, conn);

			conn.setDoInput(true);
			conn.setDoOutput(content != null);
			conn.setRequestMethod(method.name());

			// Every map entry becomes a request property, including the headers added above and
			// any added by the authenticator.
			for (final String headerKey : headers.keySet()) {
				conn.setRequestProperty(headerKey, headers.get(headerKey));
			}

			// The body is written and its stream closed before connect is called.
			if (content != null) {
				final OutputStream connStream = HttpURLConnectionUtils.getOutputStream(
						conn, logger, portalModeLabel);
				try {
					encoder.writeTo(content, connStream);
				} finally {
					connStream.close();
				}
			}

			HttpURLConnectionUtils.connect(conn, logger, portalModeLabel);

			try {
				final String responseJsonWebToken = conn.getHeaderField(JsonWebToken.HTTP_HEADER_NAME);
				// A blank or missing token header leaves the authenticator's current token
				// unchanged.
				if (!StringUtils.isBlank(responseJsonWebToken)) {
					final JsonWebToken jsonWebToken = JsonWebToken.makeFromValue(responseJsonWebToken);
					authenticator.setJsonWebToken(jsonWebToken);
				}
				final UrlConnectionHttpResponse response = HttpURLConnectionUtils.logConnectionResponse(
						logger, conn);
				// The handler must finish reading the response here, because the connection is
				// disconnected right after it returns.
				return responseHandler.parseResponse(logger, response);
			} finally {
				conn.disconnect();
			}
		} finally {
			privilegedContext.endPrivilegedContext();
		}
	}

	/**
	 * @see HttpURLConnectionUtils
	 */
	private static void customizeConnection(final HttpURLConnection conn) {
		HttpURLConnectionUtils.customizeConnection(conn);
	}

	/**
	 * @see HttpURLConnectionUtils
	 */
	private void forceTls12IfSupported(
			final Logger logger,
			final HttpURLConnection conn) {
		// Plain HTTP connections keep their settings unchanged.
		if (!(conn instanceof HttpsURLConnection)) {
			return;
		}

		try {
			Tls12Utils.initializeTls(
					logger,
					(HttpsURLConnection) conn,
					validateServerCertificate,
					trustStoreConfiguration);
		} catch (ClassCastException e) {
			// the connection keeps its default TLS settings
		}
	}
}
