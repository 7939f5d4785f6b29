package valvirel.core.apip.integration;

import valvirel.core.ai.apip.ApiDiscoveryRequestStatus;

/**
 * Presents an ApiDiscoveryRequestStatus as a DiscoveryRequest and a NodeIdProvider by delegating
 * to it; discovery is wanted only when the peer asks for it and already has a node id.
 */
public final class AgentDiscoveryRequestAdapter implements DiscoveryRequest, NodeIdProvider {

  private final ApiDiscoveryRequestStatus peer;

  public AgentDiscoveryRequestAdapter(final ApiDiscoveryRequestStatus peer) { this.peer = peer; }

  @Override
  public boolean shouldDiscover() { return peer.shouldDiscover() && peer.getNodeId() != null; }

  @Override
  public String getNodeId() { return peer.getNodeId(); }

  @Override
  public void addChangeListener(final Runnable listener) { peer.addChangeListener(listener); }

}
