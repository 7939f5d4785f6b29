package valvirel.core.apip.integration;

import valvirel.core.apip.spring.boot.model.ApiConfiguration;

/**
 * Receives the progress and the result of an API discovery.
 */
public interface DiscoveryStatusCallback {

  void discoveryStarted(long discoveryTimestamp);

  void discoveryComplete(ApiConfiguration configuration);

  void discoveryFailed(Throwable throwable);

}
