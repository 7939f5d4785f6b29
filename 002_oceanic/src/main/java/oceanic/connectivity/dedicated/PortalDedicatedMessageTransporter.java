/*
 * Maps portal node operations onto HTTP requests. Each method resolves a route from the PortalApi
 * version through the UrlFactory, builds its headers, and passes the caller's credentials to the
 * shared HttpTransport with a response handler suited to the endpoint. Status updates and
 * registration send a message body via send, while rule and config fetches use query with no body.
 */
package oceanic.connectivity.dedicated;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import oceanic.connectivity.BasicAuthentication;
import oceanic.connectivity.CommonHttpHeaders;
import oceanic.connectivity.HttpRequestMethod;
import oceanic.connectivity.MessageTransporter;
import oceanic.connectivity.api.FileDownloadHandler;
import oceanic.connectivity.api.NodeConfigResponseHandlers;
import oceanic.connectivity.api.NodeStatusResponseHandlers;
import oceanic.connectivity.api.RegisterNodeResponseHandlers;
import oceanic.connectivity.http.HttpTransport;
import oceanic.connectivity.http.UrlFactory;
import oceanic.portal.PortalApi;
import oceanic.portal.messages.NodeConfigResponseMessage;
import oceanic.portal.messages.NodeStatusRequestMessage;
import oceanic.portal.messages.NodeStatusResponseMessage;
import oceanic.portal.messages.RegisterNodeResponseMessage;
import oceanic.portal.messages.RequestMessage;

class PortalDedicatedMessageTransporter implements MessageTransporter {

	/**
	 * When built by PortalDedicatedTransporters, this is the same instance the events transporter
	 * uses.
	 */
	private final HttpTransport httpTransport;
	private final UrlFactory urlFactory;

	PortalDedicatedMessageTransporter(
			final UrlFactory urlFactory,
			final HttpTransport httpTransport) {
		this.urlFactory = urlFactory;
		this.httpTransport = httpTransport;
	}

	@Override
	public NodeStatusResponseMessage requestNodeStatus(
			final BasicAuthentication basicAuthorization,
			final PortalApi apiVersion,
			final String nodeId,
			final NodeStatusRequestMessage request) throws IOException {
		// PUT to the status route for this node id, with the content type taken from the request's
		// media type.
		URL endpointUrl = urlFactory.getUrl(apiVersion.putNodeStatusRoute(nodeId));
		Map<String, String> headers = CommonHttpHeaders.makeHttpHeaders(request.getMediaType());
		return httpTransport.send(
				basicAuthorization,
				HttpRequestMethod.PUT,
				endpointUrl,
				headers,
				request.getBytes(),
				NodeStatusResponseHandlers.DEFAULT_RESPONSE_HANDLER);
	}

	@Override
	public RegisterNodeResponseMessage registerNode(
			final BasicAuthentication basicAuthorization,
			final PortalApi apiVersion,
			final RequestMessage request) throws IOException {
		URL endpointUrl = urlFactory.getUrl(apiVersion.postRegisterNodeRoute());
		Map<String, String> headers = CommonHttpHeaders.makeHttpHeaders(request.getMediaType());

		// The registration route needs no node id, and the body and content type come from the
		// request message.
		return httpTransport.send(
				basicAuthorization,
				HttpRequestMethod.POST,
				endpointUrl,
				headers,
				request.getBytes(),
				RegisterNodeResponseHandlers.DEFAULT_RESPONSE_HANDLER);
	}

	@Override
	public void fetchRulesToFile(
			BasicAuthentication basicAuthentication,
			PortalApi apiVersion,
			String nodeId,
			File target) throws IOException {
		// Rules are requested as raw octets, and FileDownloadHandler writes the response into
		// target; nothing is returned to the caller.
		URL endpointUrl = urlFactory.getUrl(apiVersion.getRulesRoute(nodeId));
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/octet-stream");
		httpTransport.query(
				basicAuthentication,
				HttpRequestMethod.GET,
				endpointUrl,
				headers,
				new FileDownloadHandler(target));
	}

	@Override
	public NodeConfigResponseMessage requestNodeConfig(
			final BasicAuthentication basicAuthorization,
			final PortalApi apiVersion,
			final String nodeId
	) throws IOException {
		// Config is requested as JSON and parsed into a NodeConfigResponseMessage.
		URL endpointUrl = urlFactory.getUrl(apiVersion.getConfigRoute(nodeId));
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");
		return httpTransport.query(
				basicAuthorization,
				HttpRequestMethod.GET,
				endpointUrl,
				headers,
				NodeConfigResponseHandlers.DEFAULT_RESPONSE_HANDLER);
	}
}
