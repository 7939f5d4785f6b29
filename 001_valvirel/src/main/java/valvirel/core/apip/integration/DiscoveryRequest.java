package valvirel.core.apip.integration;

/**
 * Whether an API discovery is asked for.
 */
public interface DiscoveryRequest {

  boolean shouldDiscover();

  /**
   * @param listener run whenever the request changes
   */
  void addChangeListener(Runnable listener);

}
