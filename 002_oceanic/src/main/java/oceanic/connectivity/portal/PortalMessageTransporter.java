/*
 * Implements the node-facing portal calls: status report, registration, rule download and config
 * fetch. Each call asks PortalApi for a version-specific route, turns it into a URL through the
 * UrlFactory, and issues it over the shared AwsHttpTransport with the caller's basic
 * authentication. Requests with a body (the status PUT and the registration POST) are sent with no
 * encoding, and their headers come from the message's own media type. The GETs use query with a
 * handler that either parses the response or writes it to a file. The class holds no mutable
 * state, so its calls need no ordering.
 */
package oceanic.connectivity.portal;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import oceanic.connectivity.BasicAuthentication;
import oceanic.connectivity.CommonHttpHeaders;
import oceanic.connectivity.ContentEncoder;
import oceanic.connectivity.HttpRequestMethod;
import oceanic.connectivity.MediaType;
import oceanic.connectivity.MessageTransporter;
import oceanic.connectivity.api.FileDownloadHandler;
import oceanic.connectivity.api.NodeConfigResponseHandlers;
import oceanic.connectivity.api.NodeStatusResponseHandlers;
import oceanic.connectivity.api.RegisterNodeResponseHandlers;
import oceanic.connectivity.aws.AwsHttpTransport;
import oceanic.connectivity.http.UrlFactory;
import oceanic.portal.ControllerException;
import oceanic.portal.PortalApi;
import oceanic.portal.messages.NodeConfigResponseMessage;
import oceanic.portal.messages.NodeStatusRequestMessage;
import oceanic.portal.messages.NodeStatusResponseMessage;
import oceanic.portal.messages.RegisterNodeResponseMessage;
import oceanic.portal.messages.RequestMessage;

class PortalMessageTransporter implements MessageTransporter {
  private final AwsHttpTransport httpTransport;
  private final UrlFactory urlFactory;

  PortalMessageTransporter(UrlFactory urlFactory, AwsHttpTransport httpTransport) throws ControllerException {
    this.urlFactory = urlFactory;
    this.httpTransport = httpTransport;
  }

  @Override
  public NodeStatusResponseMessage requestNodeStatus(BasicAuthentication basicAuthorization,
      PortalApi apiVersion, String nodeId, NodeStatusRequestMessage request)
      throws IOException {

    // The apiVersion builds the path from nodeId, so different PortalApi values can target
    // different paths for the same node.
    URL endpointUrl = urlFactory.getUrl(apiVersion.putNodeStatusRoute(nodeId));
    // Headers follow the request's own media type rather than a fixed JSON type.
    Map<String, String> headers = CommonHttpHeaders.makeHttpHeaders(request.getMediaType());

    // PUT of the raw request bytes; NodeStatusResponseHandlers' default handler turns the response
    // into the returned message.
    return httpTransport.send(basicAuthorization, HttpRequestMethod.PUT,
        endpointUrl, headers, request.getBytes(),
        ContentEncoder.NO_ENCODING, NodeStatusResponseHandlers.DEFAULT_RESPONSE_HANDLER);
  }

  @Override
  public RegisterNodeResponseMessage registerNode(BasicAuthentication basicAuthorization,
      PortalApi apiVersion, RequestMessage request)
      throws IOException {
    // The registration route takes no node id, because the node is not yet known to the portal at
    // this point.
    URL endpointUrl = urlFactory.getUrl(apiVersion.postRegisterNodeRoute());
    Map<String, String> headers = CommonHttpHeaders.makeHttpHeaders(request.getMediaType());

    return httpTransport.send(basicAuthorization, HttpRequestMethod.POST,
        endpointUrl, headers, request.getBytes(),
        ContentEncoder.NO_ENCODING, RegisterNodeResponseHandlers.DEFAULT_RESPONSE_HANDLER);
  }

  @Override
  public void fetchRulesToFile(BasicAuthentication basicAuthentication, PortalApi apiVersion, String nodeId,
      File target) throws IOException {
    URL endpointUrl = urlFactory.getUrl(apiVersion.getRulesRoute(nodeId));
    // The only header is Accept; unlike the other methods, no CommonHttpHeaders defaults are
    // added.
    Map<String, String> headers = new HashMap<>();
    headers.put("Accept", "application/octet-stream");
    // The result is written to target by FileDownloadHandler rather than returned.
    httpTransport.query(basicAuthentication, HttpRequestMethod.GET, endpointUrl, headers, new FileDownloadHandler(target));
  }

  @Override
  public NodeConfigResponseMessage requestNodeConfig(BasicAuthentication basicAuthorization, PortalApi apiVersion, String nodeId)
      throws IOException {
    URL endpointUrl = urlFactory.getUrl(apiVersion.getConfigRoute(nodeId));
    // A GET without a body, so the headers are built for JSON instead of from a request message.
    Map<String, String> headers = CommonHttpHeaders.makeHttpHeaders(MediaType.APPLICATION_JSON);
    return httpTransport.query(basicAuthorization, HttpRequestMethod.GET, endpointUrl, headers,
        NodeConfigResponseHandlers.DEFAULT_RESPONSE_HANDLER);
  }

}
