/*
 * Builds an OpenTelemetry SDK whose tracer, meter and logger providers share one resource and
 * export over OTLP HTTP to signal paths under a single base endpoint. Each exporter gets its own
 * thread pool and a component loader that supplies HttpSenderProviderImpl, so exporter and OkHttp
 * task threads run their work inside a privileged context. These threads block until
 * TelemetryPrivilegedContext has been given a controller. Shutdown hooks stop the metric reader
 * and the logger provider at JVM exit, also inside the privileged context.
 */
package valvirel.otel.impl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import valvirel.core.privileges.PrivilegedContextController;
import valvirel.otel.TelemetryConfig;
import valvirel.shadow.io.opentelemetry.common.ComponentLoader;
import valvirel.shadow.io.opentelemetry.exporter.internal.http.HttpSenderProvider;
import valvirel.shadow.io.opentelemetry.exporter.otlp.http.logs.OtlpHttpLogRecordExporter;
import valvirel.shadow.io.opentelemetry.exporter.otlp.http.metrics.OtlpHttpMetricExporter;
import valvirel.shadow.io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter;
import valvirel.shadow.io.opentelemetry.sdk.OpenTelemetrySdk;
import valvirel.shadow.io.opentelemetry.sdk.internal.DaemonThreadFactory;
import valvirel.shadow.io.opentelemetry.sdk.logs.LogRecordProcessor;
import valvirel.shadow.io.opentelemetry.sdk.logs.SdkLoggerProvider;
import valvirel.shadow.io.opentelemetry.sdk.logs.export.BatchLogRecordProcessor;
import valvirel.shadow.io.opentelemetry.sdk.logs.export.LogRecordExporter;
import valvirel.shadow.io.opentelemetry.sdk.metrics.Aggregation;
import valvirel.shadow.io.opentelemetry.sdk.metrics.InstrumentSelector;
import valvirel.shadow.io.opentelemetry.sdk.metrics.SdkMeterProvider;
import valvirel.shadow.io.opentelemetry.sdk.metrics.SdkMeterProviderBuilder;
import valvirel.shadow.io.opentelemetry.sdk.metrics.View;
import valvirel.shadow.io.opentelemetry.sdk.metrics.export.MetricExporter;
import valvirel.shadow.io.opentelemetry.sdk.metrics.export.PeriodicMetricReader;
import valvirel.shadow.io.opentelemetry.sdk.resources.Resource;
import valvirel.shadow.io.opentelemetry.sdk.resources.ResourceBuilder;
import valvirel.shadow.io.opentelemetry.sdk.trace.SdkTracerProvider;
import valvirel.shadow.io.opentelemetry.sdk.trace.SpanProcessor;
import valvirel.shadow.io.opentelemetry.sdk.trace.export.BatchSpanProcessor;
import valvirel.shadow.io.opentelemetry.sdk.trace.export.SpanExporter;
import valvirel.shadow.io.opentelemetry.sdk.trace.samplers.Sampler;

/**
 * Configures OpenTelemetry SDK with OTLP HTTP exporters for traces, metrics, and
 * logs.
 */
public class OpenTelemetrySdkConfig {
    /**
     * Creates and configures an OpenTelemetry SDK with OTLP HTTP exporters.
     *
     * @param config Configuration for the SDK
     * @return Configured OpenTelemetrySdk instance
     */
    public static OpenTelemetrySdk createOpenTelemetrySdk(TelemetryConfig config) {
        // The resource is built once and passed to all three providers so traces, metrics and logs
        // carry the same attributes.
        Resource resource = createResource(config);

        return OpenTelemetrySdk.builder()
                .setTracerProvider(createTracerProvider(config, resource))
                .setMeterProvider(createMeterProvider(config, resource))
                .setLoggerProvider(createLoggerProvider(config, resource))
                .build();
    }

    /**
     * Starts from the SDK default resource and then puts each configured attribute, so a
     * configured key that also exists in the defaults ends up with the configured value; an empty
     * map yields just the defaults.
     */
    private static Resource createResource(TelemetryConfig config) {
        ResourceBuilder builder = Resource.getDefault().toBuilder();
        for (Map.Entry<String, String> entry : config.getResourceAttributes().entrySet()) {
            builder.put(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    private static SdkTracerProvider createTracerProvider(TelemetryConfig config, Resource resource) {
        // With tracing disabled the provider gets no resource, no processor and an always-off
        // sampler, so spans are non-recording and nothing is exported.
        if (!config.isTracingEnabled()) {
            return SdkTracerProvider.builder()
                .setSampler(Sampler.alwaysOff())
                .build();
        }

        // The sample rate feeds a trace-ID ratio sampler; for example 0.25 keeps roughly one trace
        // in four, decided from the trace ID.
        return SdkTracerProvider.builder()
                .setResource(resource)
                .addSpanProcessor(createBatchSpanProcessor(createOtlpHttpSpanExporter(config)))
                .setSampler(Sampler.traceIdRatioBased(config.getTraceSampleRate()))
                .build();
    }

    /**
     * The endpoint is the base endpoint plus "/v1/traces" by plain string concatenation, and the
     * component loader makes the exporter send through HttpSenderProviderImpl.
     */
    private static SpanExporter createOtlpHttpSpanExporter(TelemetryConfig config) {
        return OtlpHttpSpanExporter.builder()
                .setEndpoint(config.getBaseEndpoint() + "/v1/traces")
                .setComponentLoader(ComponentLoaderImpl.INSTANCE)
                .setExecutorService(createExecutor())
                .build();
    }

    /**
     * Batch size, queue size and export delay are left at the SDK builder defaults.
     */
    private static SpanProcessor createBatchSpanProcessor(SpanExporter spanExporter) {
        return BatchSpanProcessor.builder(spanExporter).build();
    }

    /**
     * Metrics are set up whether or not tracing is enabled; the reader exports on the configured
     * interval.
     */
    private static SdkMeterProvider createMeterProvider(TelemetryConfig config, Resource resource) {
        SdkMeterProviderBuilder builder = SdkMeterProvider.builder()
                .setResource(resource)
                .registerMetricReader(createPeriodicMetricReader(config, createOtlpHttpMetricExporter(config)));

        // Each excluded name gets a view, selected by instrument name, with the drop aggregation,
        // so matching instruments record nothing; an empty list registers no views.
        for (String metricName : config.getExcludedMetrics()) {
            builder.registerView(
                    InstrumentSelector.builder().setName(metricName).build(),
                    View.builder().setAggregation(Aggregation.drop()).build()
            );
        }

        return builder.build();
    }

    /**
     * The interval is in whole seconds, e.g. 30 gives one export every 30 seconds.
     */
    private static PeriodicMetricReader createPeriodicMetricReader(TelemetryConfig config, MetricExporter metricExporter) {
        PeriodicMetricReader metricReader = PeriodicMetricReader.builder(metricExporter)
                .setInterval(Duration.ofSeconds(config.getFlushIntervalSeconds()))
                .build();
        // Shutting down the reader at JVM exit lets it export what is still pending; it runs
        // privileged because that export goes through the HTTP sender.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                runInPrivilegedContext(metricReader::shutdown);
            }
        });
        return metricReader;
    }

    private static MetricExporter createOtlpHttpMetricExporter(TelemetryConfig config) {
        return OtlpHttpMetricExporter.builder()
                .setEndpoint(config.getBaseEndpoint() + "/v1/metrics")
                .setComponentLoader(ComponentLoaderImpl.INSTANCE)
                .setExecutorService(createExecutor())
                .build();
    }

    /**
     * Log records are batched with the SDK default batch settings and exported to the base
     * endpoint plus "/v1/logs".
     */
    private static SdkLoggerProvider createLoggerProvider(TelemetryConfig config, Resource resource) {
        SdkLoggerProvider loggerProvider = SdkLoggerProvider.builder()
                .setResource(resource)
                .addLogRecordProcessor(createBatchLogRecordProcessor(createOtlpHttpLogRecordExporter(config)))
                .build();

        // The hook shuts the whole logger provider down, which flushes its batch processor before
        // exit.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                runInPrivilegedContext(loggerProvider::shutdown);
            }
        });

        return loggerProvider;
    }

    private static LogRecordProcessor createBatchLogRecordProcessor(LogRecordExporter logRecordExporter) {
        return BatchLogRecordProcessor.builder(logRecordExporter).build();
    }

    private static LogRecordExporter createOtlpHttpLogRecordExporter(TelemetryConfig config) {
        return OtlpHttpLogRecordExporter.builder()
                .setEndpoint(config.getBaseEndpoint() + "/v1/logs")
                .setComponentLoader(ComponentLoaderImpl.INSTANCE)
                .setExecutorService(createExecutor())
                .build();
    }

    /**
     * Every call makes a new pool, so each exporter has its own. With zero core threads, no upper
     * bound and a SynchronousQueue, each task is handed straight to an idle thread or a new one is
     * created, and idle threads end after 60 seconds. Threads are daemon threads named from
     * "okhttp-dispatch", and each runs its task in the privileged context.
     */
    private static ThreadPoolExecutor createExecutor() {
        return new ThreadPoolExecutor(
                0, Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                new PrivilegedThreadFactory(new DaemonThreadFactory("okhttp-dispatch"))
        );
    }

    /**
     * Answers only the HttpSenderProvider lookup; any other SPI class gets an empty list, so no
     * other components are discovered.
     */
    private static class ComponentLoaderImpl implements ComponentLoader {
        static final ComponentLoaderImpl INSTANCE = new ComponentLoaderImpl();

        @Override
        public <T> Iterable<T> load(Class<T> spiClass) {
            List<T> list = new ArrayList<>();
            if (spiClass == HttpSenderProvider.class) {
                // The unchecked cast holds because spiClass was just checked to be
                // HttpSenderProvider; the provider's threads come from the factory without a
                // delegate.
                list.add((T) new HttpSenderProviderImpl(new PrivilegedThreadFactory()));
            }
            return list;
        }
    }

    /**
     * Wraps every runnable so it runs in the privileged context; with a delegate, that factory's
     * naming and daemon settings apply, otherwise a plain Thread is created.
     */
    private static class PrivilegedThreadFactory implements ThreadFactory {
        private final ThreadFactory delegate;

        public PrivilegedThreadFactory(ThreadFactory delegate) {
            this.delegate = delegate;
        }
        public PrivilegedThreadFactory() {
            this.delegate = null;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            return this.delegate != null ?
                    this.delegate.newThread(() -> runInPrivilegedContext(runnable))
                    : new Thread(() -> runInPrivilegedContext(runnable));
        }
    }

    /**
     * The finally block ends the privileged context even when the runnable throws.
     */
    private static void runInPrivilegedContext(Runnable runnable) {
        final PrivilegedContextController privilegedContextController;
        try {
            // Blocks until a controller has been set; if that wait is interrupted the method
            // returns without running the runnable at all.
            privilegedContextController = TelemetryPrivilegedContext.getPrivilegedContextController();
        } catch (InterruptedException ignored) {
            return;
        }

        privilegedContextController.startPrivilegedContext();
        try {
            runnable.run();
        } finally {
            privilegedContextController.endPrivilegedContext();
        }
    }
}
