/*
 * Relays discovery progress to an ApiDiscoveryCallback and flattens a finished ApiConfiguration
 * into a list of serialized endpoint strings. discoveryStarted must come first, because it stores
 * the timestamp that every later endpoint string carries. Each string also carries the node id,
 * which is read from the NodeIdProvider at serialization time. Serialization errors take the same
 * failure path as other discovery errors.
 */
package valvirel.core.apip.integration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import valvirel.core.ai.apip.ApiDiscoveryCallback;
import valvirel.core.apip.spring.boot.model.ApiBinding;
import valvirel.core.apip.spring.boot.model.ApiConfiguration;
import valvirel.core.apip.spring.boot.model.ModelWriter;
import valvirel.core.apip.spring.boot.model.Route;

public class AgentDiscoveryStatusCallbackAdapter implements DiscoveryStatusCallback {

  /**
   * Stands in for a route with no supported-method set, so such a route yields one endpoint per
   * path pattern, with method '*'.
   */
  private static final Set<String> ALL_METHODS = Collections.singleton("*");

  private final ApiDiscoveryCallback peer;
  private final NodeIdProvider nodeIdProvider;

  private long discoveryTimestamp;

  public AgentDiscoveryStatusCallbackAdapter(final ApiDiscoveryCallback peer, final NodeIdProvider nodeIdProvider) {
    this.peer = peer;
    this.nodeIdProvider = nodeIdProvider;
  }

  @Override
  public void discoveryStarted(final long discoveryTimestamp) {
    this.discoveryTimestamp = discoveryTimestamp;
    peer.discoveryStarted(discoveryTimestamp);
  }

  @Override
  public void discoveryComplete(final ApiConfiguration configuration) {
    try {
      final List<String> endpoints = new ArrayList<>();

      // Produces one endpoint per binding, path pattern and method; e.g. a route with two path
      // patterns and methods GET and POST gives four strings.
      for (ApiBinding binding: configuration.getBindings()) {
        final Route route = binding.getRoute();
        for (String pathPattern: route.getPathPatterns()) {
          for (String method: route.getSupportedMethods() == null ? ALL_METHODS : route.getSupportedMethods()) {
            endpoints.add(serializeEndpoint(configuration, binding, pathPattern, method));
          }
        }
      }

      peer.discoveryCompleted(endpoints);
    } catch (IOException e) {
      // On an IOException the endpoints gathered so far are dropped, and the peer gets
      // discoveryFailed instead of discoveryCompleted.
      discoveryFailed(e);
    }
  }

  private String serializeEndpoint(
      final ApiConfiguration configuration,
      final ApiBinding binding,
      final String pathPattern,
      final String method) throws IOException
  {
    final StringBuilder builder = new StringBuilder();
    ModelWriter.writeV1(discoveryTimestamp, nodeIdProvider.getNodeId(), configuration, method, pathPattern, binding, builder);
    return builder.toString();
  }

  @Override
  public void discoveryFailed(final Throwable throwable) {
    peer.discoveryFailed(throwable);
  }

}
