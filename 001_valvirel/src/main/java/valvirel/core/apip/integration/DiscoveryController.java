/*
 * Runs Spring Boot API discovery at most once per installed controller, as soon as the request
 * wants discovery and the provider has an application context. install registers one listener with
 * both the provider and the request, and also checks right away, so whichever becomes ready last
 * triggers the run. The AtomicBoolean lets only the first caller proceed, even if listeners fire
 * on several threads. Results and errors go to the DiscoveryStatusCallback.
 */
package valvirel.core.apip.integration;

import java.util.concurrent.atomic.AtomicBoolean;

import valvirel.core.apip.spring.boot.discovery.ApplicationContextProvider;
import valvirel.core.apip.spring.boot.discovery.SpringBootDiscovery;
import valvirel.core.apip.spring.boot.model.ApiConfiguration;

public final class DiscoveryController {

  private final AtomicBoolean discoveryInitiated = new AtomicBoolean(false);
  private final DiscoveryStatusCallback callback;
  private final ApplicationContextProvider springAppContextProvider;

  private DiscoveryController(
      final DiscoveryRequest discoveryRequest,
      final DiscoveryStatusCallback callback,
      final ApplicationContextProvider springAppContextProvider
  ) {
    this.callback = callback;
    this.springAppContextProvider = springAppContextProvider;
  }

  void maybeRunDiscovery() { maybeRunDiscoveryWith(springAppContextProvider.getApplicationContext()); }

  private void maybeRunDiscoveryWith(final Object applicationContext) {
    // Returning before the flag is set keeps the one chance open, so a later listener call can
    // still run discovery once a context appears.
    if (applicationContext == null) return;
    // getAndSet claims the run atomically; nothing here clears the flag, even after a failed
    // discovery.
    if (discoveryInitiated.getAndSet(true)) return;

    final long discoveryTimestamp = System.currentTimeMillis();
    callback.discoveryStarted(discoveryTimestamp);
    try {
      final ApiConfiguration config = SpringBootDiscovery.extractApiConfigurationFromApplicationContext(applicationContext);
      callback.discoveryComplete(config);
    } catch (final Throwable e) {
      callback.discoveryFailed(e);
    }
  }

  public static void install(
      final DiscoveryRequest discoveryRequest,
      final DiscoveryStatusCallback callback,
      final ApplicationContextProvider provider
  ) {
    final DiscoveryController controller = new DiscoveryController(discoveryRequest, callback, provider);
    final Runnable listener = new Runnable() {
      @Override
      public void run() {
        if (discoveryRequest.shouldDiscover()) controller.maybeRunDiscovery();
      }
    };
    provider.addListener(listener);
    discoveryRequest.addChangeListener(listener);
    if (discoveryRequest.shouldDiscover()) controller.maybeRunDiscovery();
  }

}
