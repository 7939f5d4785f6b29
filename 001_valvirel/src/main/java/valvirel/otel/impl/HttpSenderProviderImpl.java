package valvirel.otel.impl;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadFactory;

import valvirel.shadow.io.opentelemetry.exporter.internal.http.HttpSender;
import valvirel.shadow.io.opentelemetry.exporter.internal.http.HttpSenderConfig;
import valvirel.shadow.io.opentelemetry.exporter.internal.http.HttpSenderProvider;
import valvirel.shadow.io.opentelemetry.exporter.sender.okhttp.internal.OkHttpHttpSender;
import valvirel.shadow.io.opentelemetry.exporter.sender.okhttp.internal.OkHttpHttpSenderProvider;
import valvirel.shadow.okhttp3.OkHttpClient;
import valvirel.shadow.okhttp3.internal.concurrent.TaskRunner;

/**
 * HTTP sender provider. Uses reflection to configure
 * TaskRunner with our custom backend.
 */
final class HttpSenderProviderImpl implements HttpSenderProvider {
    // Thread creator, which creates privileged threads
    private final ThreadFactory threadFactory;
    private final OkHttpHttpSenderProvider delegate;
    private final Field clientField;
    private final Field taskRunnerField;

    /**
     * Both field lookups happen once here, so a missing field fails when the provider is built
     * rather than on each sender, as an unchecked exception.
     */
    HttpSenderProviderImpl(ThreadFactory threadFactory) {
        this.threadFactory = threadFactory;
        this.delegate = new OkHttpHttpSenderProvider();
        try {
            // Set up reflection to access OkHttpHttpSender's private 'client' field
            this.clientField = OkHttpHttpSender.class.getDeclaredField("client");
            this.clientField.setAccessible(true);

            // Set up reflection to access OkHttpClient's private 'taskRunner' field
            this.taskRunnerField = OkHttpClient.class.getDeclaredField("taskRunner");
            this.taskRunnerField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("Failed to access required fields via reflection", e);
        }
    }

    @Override
    public HttpSender createSender(HttpSenderConfig httpSenderConfig) {
        // Create sender using the delegate provider
        OkHttpHttpSender sender = (OkHttpHttpSender) delegate.createSender(httpSenderConfig);

        // Replace the TaskRunner with our custom backend
        try {
            // This is the client the sender uses for its calls, so replacing its task runner in
            // place changes how every later request schedules work.
            OkHttpClient client = (OkHttpClient) clientField.get(sender);
            // Each sender gets a fresh TaskRunner whose backend makes its threads through the
            // factory given to this provider.
            TaskRunner taskRunner = new TaskRunner(new TaskRunner.RealBackend(threadFactory), TaskRunner.Companion.getLogger());
            taskRunnerField.set(client, taskRunner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Failed to set TaskRunner on OkHttpClient via reflection", e);
        }
        // The delegate's sender is returned unchanged except for the task runner on its client.
        return sender;
    }
}
