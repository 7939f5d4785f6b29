/*
 * Sends security events and API-discovery messages to the portal over a shared AwsHttpTransport.
 * Each call resolves its route through the UrlFactory before sending. Event posting serializes the
 * events with SecurityEventFormats, encodes them as UTF-8, reports the byte count to the metrics
 * reporter, then POSTs them gzip-encoded and parses the response. Discovery messages are joined
 * into a JSON array and sent with no encoding. The connectivity check sends a HEAD to the events
 * route. No state is kept beyond the three injected collaborators.
 */
package oceanic.connectivity.portal;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oceanic.connectivity.CommonHttpHeaders;
import oceanic.connectivity.ContentEncoder;
import oceanic.connectivity.EventsTransporter;
import oceanic.connectivity.HttpRequestMethod;
import oceanic.connectivity.api.ApiDiscoveryResponseHandler;
import oceanic.connectivity.api.DummyStatusCodeHandler;
import oceanic.connectivity.api.SecurityEventFormats;
import oceanic.connectivity.aws.AwsHttpTransport;
import oceanic.connectivity.http.UrlFactory;
import oceanic.events.SecurityEvent;
import oceanic.logger.Logger;
import oceanic.metrics.DefaultMetricsReporter;
import oceanic.portal.ControllerException;
import oceanic.portal.messages.EventsInFormatV1BulkPureJsonResponseMessage;

public class PortalEventsTransporter implements EventsTransporter {

  private static final String EVENTS_API_ROUTE = "/events/2";
  private static final String API_DISCOVERY_URL = "/api_discovery/1";
  /**
   * Charset for both request bodies; the byte counts sent to metrics are measured after this
   * encoding.
   */
  private static final Charset IO_CHARSET = Charset.forName("UTF-8");

  private final Logger logger;
  private final AwsHttpTransport httpTransport;
  private final UrlFactory urlFactory;

  PortalEventsTransporter(Logger logger, UrlFactory urlFactory, AwsHttpTransport httpTransport) throws ControllerException {
    this.logger = logger;
    this.urlFactory = urlFactory;
    this.httpTransport = httpTransport;
  }

  @Override
  public void testConnectivity() throws IOException {
    URL endpointUrl = urlFactory.getUrl(EVENTS_API_ROUTE);
    logger.debug("test events connectivity to portal: " + endpointUrl);

    // HEAD with null authentication and an empty header map; the response status goes to
    // DummyStatusCodeHandler, and nothing is returned.
    httpTransport.query(null, HttpRequestMethod.HEAD, endpointUrl, new HashMap<>(),
        DummyStatusCodeHandler.HTTP_HANDLER);
  }

  public EventsInFormatV1BulkPureJsonResponseMessage postEventsToPortal(String nodeId, Iterable<SecurityEvent> events, int sizeHint) throws IOException {
    String request = SecurityEventFormats.makeRequestV1(nodeId, events, sizeHint);
    URL targetUrl = urlFactory.getUrl(EVENTS_API_ROUTE);
    byte[] bytes = request.getBytes(IO_CHARSET);
    // The reported length is that of the UTF-8 body as passed to send, not of any gzip output that
    // send produces.
    DefaultMetricsReporter.INSTANCE.reportPortalBytesSent(bytes.length, DefaultMetricsReporter.PortalMessageType.JSON_EVENT);
    Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();
    return httpTransport.send(null, HttpRequestMethod.POST,
        targetUrl, headers, bytes,
        ContentEncoder.GZIP, SecurityEventFormats.PORTAL_V1_RESPONSE_PARSER);
  }

  @Override
  public void sendApiDiscoveryMessage(Collection<String> messages) throws IOException {
    URL endpointUrl = urlFactory.getUrl(API_DISCOVERY_URL);
    StringBuilder request = new StringBuilder();
    // Builds a JSON array by plain concatenation, so each message goes in verbatim with no
    // escaping or validation. For example, messages {"a":1} and {"b":2} give [{"a":1},{"b":2}],
    // and an empty collection gives [].
    Iterator<String> messageIterator = messages.iterator();
    request.append('[');
    if (messageIterator.hasNext()) {
      request.append(messageIterator.next());
    }
    while (messageIterator.hasNext()) {
      request.append(',').append(messageIterator.next());
    }
    request.append(']');
    Map<String, String> headers = CommonHttpHeaders.makeDefaultHttpHeadersForJsonMessage();
    byte[] bytes = request.toString().getBytes(IO_CHARSET);
    DefaultMetricsReporter.INSTANCE.reportPortalBytesSent(bytes.length, DefaultMetricsReporter.PortalMessageType.API_DISCOVERY);
    // The response is checked by ApiDiscoveryResponseHandler and its result is discarded; unlike
    // event posting, the body is not gzip-encoded.
    httpTransport.send(null, HttpRequestMethod.POST,
        endpointUrl, headers, bytes,
        ContentEncoder.NO_ENCODING, ApiDiscoveryResponseHandler.HTTP_HANDLER);
  }

}
