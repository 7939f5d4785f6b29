/*
 * Keeps one process-wide shaded OpenTelemetry instance and hands out wrapped meters, tracers,
 * providers and a logs bridge from it. initialize must run first, because every getter
 * dereferences INSTANCE and throws NullPointerException while it is null.
 */
package valvirel.otel;

import valvirel.otel.impl.OpenTelemetrySdkConfig;

public class OpenTelemetry {

  /**
   * This is null until initialize runs. Afterwards it holds either an SDK built from the config or
   * the no-op instance.
   */
  static valvirel.shadow.io.opentelemetry.api.OpenTelemetry INSTANCE;

  public static boolean hasOpenTelemetry() {
    return true;
  }

  public static boolean isEnabled() {
    // The no-op instance counts as disabled, so this is true only after initialize ran with a
    // non-null config.
    return INSTANCE != null && INSTANCE != valvirel.shadow.io.opentelemetry.api.OpenTelemetry.noop();
  }

  public static void initialize(TelemetryConfig config) {
    // Only the first call takes effect. Later calls leave the instance unchanged, even when they
    // pass a different config.
    if (INSTANCE == null) {
      if (config != null) {
        INSTANCE = OpenTelemetrySdkConfig.createOpenTelemetrySdk(config);
      } else {
        INSTANCE = valvirel.shadow.io.opentelemetry.api.OpenTelemetry.noop();
      }
    }
  }

  public static Meter getMeter(String instrumentationScopeName) {
    return new Meter(INSTANCE.getMeter(instrumentationScopeName));
  }

  public static LoggerProvider getLogsBridge() {
    return new LoggerProvider(INSTANCE.getLogsBridge());
  }

  public static MeterProvider getMeterProvider() {
    return new MeterProvider(INSTANCE.getMeterProvider());
  }

  public static Tracer getTracer(String instrumentationScopeName) {
    return new Tracer(INSTANCE.getTracer(instrumentationScopeName));
  }

  public static Tracer getTracer(String instrumentationScopeName, String instrumentationScopeVersion) {
    return new Tracer(INSTANCE.getTracer(instrumentationScopeName, instrumentationScopeVersion));
  }

  public static TracerProvider getTracerProvider() {
    return new TracerProvider(INSTANCE.getTracerProvider());
  }

  public static MeterBuilder meterBuilder(String instrumentationScopeName) {
    return new MeterBuilder(INSTANCE.meterBuilder(instrumentationScopeName));
  }

  public static TracerBuilder tracerBuilder(String instrumentationScopeName) {
    return new TracerBuilder(INSTANCE.tracerBuilder(instrumentationScopeName));
  }
}
