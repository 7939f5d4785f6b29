/*
 * Sends security events and API discovery records to an Elasticsearch bulk endpoint and checks
 * that the cluster root is reachable. URLs come from the given UrlFactory, and the stored
 * credentials go with every request. Each call builds its own headers and body, then hands the
 * exchange and response parsing to the shared HttpTransport.
 */
package oceanic.connectivity.dedicated;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import oceanic.connectivity.BasicAuthentication;
import oceanic.connectivity.CommonHttpHeaders;
import oceanic.connectivity.ElasticsearchCredentials;
import oceanic.connectivity.EventsTransporter;
import oceanic.connectivity.HttpRequestMethod;
import oceanic.connectivity.api.ApiDiscoveryResponseHandler;
import oceanic.connectivity.api.DummyStatusCodeHandler;
import oceanic.connectivity.api.SecurityEventFormats;
import oceanic.connectivity.http.HttpTransport;
import oceanic.connectivity.http.UrlFactory;
import oceanic.events.SecurityEvent;
import oceanic.logger.Logger;
import oceanic.portal.messages.ElasticsearchBulkResponseMessage;

public class PortalDedicatedEventsTransporter implements EventsTransporter {

	/**
	 * Root path used only by the HEAD connectivity check.
	 */
	private static final String ES_CLUSTER_ROOT = "/";
	public static final String BULK_REQUEST_MARKER = "_bulk";
	private final static String EVENTS_API_ROUTE = "/" + BULK_REQUEST_MARKER;

	private static final Charset IO_CHARSET = Charset.forName("UTF-8");

	private final Logger logger;
	private final HttpTransport httpTransport;
	private final UrlFactory urlFactory;
	private final BasicAuthentication elasticsearchCredentials;

	public PortalDedicatedEventsTransporter(
			final Logger logger,
			final UrlFactory urlFactory,
			final ElasticsearchCredentials elasticsearchCredentials,
			final HttpTransport httpTransport
	) {
		this.logger = logger;
		this.urlFactory = urlFactory;
		this.httpTransport = httpTransport;
		this.elasticsearchCredentials = elasticsearchCredentials;
	}

	@Override
	public void testConnectivity() throws IOException {
		// Sends a HEAD request on "/" with an empty mutable header map, and the handler's result
		// is not used.
		URL endpointUrl = urlFactory.getUrl(ES_CLUSTER_ROOT);
		logger.debug("test events connectivity to: " + endpointUrl);
		httpTransport.query(
				elasticsearchCredentials,
				HttpRequestMethod.HEAD,
				endpointUrl,
				new HashMap<>(),
				DummyStatusCodeHandler.HTTP_HANDLER);
	}

	public ElasticsearchBulkResponseMessage postEventsToElastisearch(
			String indexName,
			String nodeId,
			Iterable<SecurityEvent> events,
			int sizeHint
	) throws IOException {
		// The built request carries both the bulk body and the number of messages it holds.
		SecurityEventFormats.ElasticsearchRequest elasticsearchRequest =
				SecurityEventFormats.createRequest(logger, nodeId, events, indexName);

		URL targetUrl = urlFactory.getUrl(EVENTS_API_ROUTE);
		Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();

		ElasticsearchBulkResponseMessage response = httpTransport.send(
				elasticsearchCredentials,
				HttpRequestMethod.POST,
				targetUrl,
				headers,
				elasticsearchRequest.request.getBytes(IO_CHARSET),
				SecurityEventFormats.ES_RESPONSE_PARSER);

		// Stores the number of messages placed in the request on the parsed response before
		// returning it.
		response.setRequestedElementCount(elasticsearchRequest.messageCount);
		return response;
	}

	@Override
	public void sendApiDiscoveryMessage(Collection<String> messages) throws IOException {
		StringBuilder request = new StringBuilder();
		// Each message gets an index action line naming the api_discovery index, then the message
		// on its own line, each line ending in a newline. Two messages give four lines, and an
		// empty collection gives an empty body that is still posted.
		for (String message : messages) {
			request.append("{\"index\":{\"_index\": \"api_discovery\"}}\n").append(message).append("\n");
		}

		URL targetUrl = urlFactory.getUrl(EVENTS_API_ROUTE);
		Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();
		// Response parsing is left to ApiDiscoveryResponseHandler, and its result is discarded.
		httpTransport.send(
				elasticsearchCredentials,
				HttpRequestMethod.POST,
				targetUrl,
				headers,
				request.toString().getBytes(IO_CHARSET),
				ApiDiscoveryResponseHandler.HTTP_HANDLER);
	}
}
